/*
 * Closes a taximeter trip. It reads the fare, units, distance and waiting time from the launching
 * intent and raises the fare to the configured minimum. Each configured surcharge or discount with
 * a nonzero price becomes a checkbox row; the price is either a plain number or a JSON expression
 * evaluated by makeOperationJSON. Toggling a row moves the running total in mTotalCost and redraws
 * it. Confirming rebuilds the liquidation JSON, collects notification emails directly or through a
 * dialog, and stores the finished state in Controller. It then runs FinishServiceTask, which
 * reverse-geocodes the SocketService position, posts the trip, records it in SQLite and returns
 * RESULT_OK.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.receiver.MyBroadcastReceiver;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds SocketService and TaximeterService in onStart and unbinds them in onDestroy. The socket
 * service supplies the destination coordinates when the trip is closed.
 */
public class FinishTaximeterServiceActivity extends AppCompatActivity{

    /**
     * Set by mConnection once the binding completes and null until then, which FinishServiceTask
     * checks before it reads coordinates.
     */
    private SocketService mSocketService;
    private MyBroadcastReceiver mMyReceiver;

    /**
     * True between onServiceConnected and onServiceDisconnected; onDestroy unbinds only when it is
     * set.
     */
    private boolean mBoundSocketService = false;

    private TaximeterService mTaximeterService;
    boolean mTaximeterBound = false;

    private double mLatitude;
    private double mLongitude;

    private View mFinishStatusView;
    private View mFinishFormView;

    /**
     * Raw fare from the intent extras; mTotalCost starts from it and it is not changed afterwards.
     */
    private double mTaximeter = 0.0;

    /**
     * Units, distance and waiting time are copied from the extras unchanged. They are sent both
     * inside the liquidation JSON and as separate request fields.
     */
    private double mUnits = 0.0;
    private double mTimeWaiting = 0.0;
    private double mDistanceTraveled = 0.0;

    /**
     * Comma-separated notification addresses. It is replaced only when every comma-separated part
     * contains "@"; otherwise it keeps its previous value, which starts empty.
     */
    private String mEmails = "";

    private SQLiteHelper mSQLHelper;
    /**
     * The field shares its class's name, and in expressions a variable name takes precedence over
     * a type name. So each Controller.x() call here goes to this instance, and the dialog fragment
     * reaches it as activity.Controller.
     */
    private Controller Controller;

    /**
     * Running total shown on screen and sent as trip_cost. It starts at the larger of the fare and
     * the minimum, then moves with each checkbox toggle.
     */
    private double mTotalCost = 0;
    /**
     * Single snapshot of the total, taken when a replace or hour entry is checked and restored
     * when such an entry is unchecked.
     */
    private double mTotalCostTemp = 0;
    /**
     * Sum of the prices of checked plus entries; mTotalDiscount does the same for checked subtract
     * entries. Both are sent with the request.
     */
    private double mTotalSurcharge = 0;
    private double mTotalDiscount = 0;
    /**
     * Minimum fare from Controller; it is also the value of the precio_minimo schema argument in
     * resolveValue.
     */
    private double mMinimumCost = 0;
    /**
     * Value returned for the costo_fraccion_tiempo schema argument in resolveValue.
     */
    private double mSurchargeByHour = 0;
    /**
     * Surcharge window ends as clock text from Controller; onCreate keeps only the part before the
     * first colon of each.
     */
    private String mHourStartSurcharge = "";
    private String mHourEndSurcharge = "";
    /**
     * Service creation time, parsed with the pattern yyyy-MM-dd HH:mm:ss. Text in another shape
     * fails the parse and leaves mServiceStartTime at its earlier value.
     */
    private String mServiceStartDate = "";

    private Date today = null;
    private Date tomorrow = null;
    /**
     * Epoch milliseconds of the service start and of now. Their difference feeds the hours,
     * minutes, seconds and milliseconds schema arguments.
     */
    long mServiceStartTime = 0;
    long mCurrentTime = 0;

    private Date logInDate = null;
    private Date logInDateTomorrow = null;

    private TextView mTextViewTaximeter;

    private Button mButtonContinue;
    private Button mButtonCancel;

    /**
     * Built by updateJsonTaximeterValues on confirm. It is sent as json_service_liquidation and
     * also stored locally by finishService.
     */
    JSONObject mJsonLiquidation = new JSONObject();
    private JSONArray tagsJsonArray;
    /**
     * Configured entries that are checked and have a nonzero price at the moment of confirming.
     */
    JSONArray mJsonAppliedSurcharges = new JSONArray();
    /**
     * Full configured list as parsed in onCreate, including entries that got no row.
     */
    JSONArray mJsonTaximeterSurcharges = new JSONArray();

    /**
     * Five parallel lists, one element per displayed row. They are filled together, so index i
     * refers to the same row in each.
     */
    private List<CheckBox> listSurchargeCheckbox = new ArrayList<>();
    private List<EditText> listSurchargeEditTextPrice = new ArrayList<>();
    private List<String> listSurchargeOperation = new ArrayList<>();
    private List<EditText> listSurchargeEditTextId = new ArrayList<>();
    private List<JSONArray> listSurchargeExcludeJsonArray = new ArrayList<>();

    /**
     * Running finish task; it is assigned just before execute and cleared in onFinishResult.
     */
    private FinishServiceTask mTaskFinishService = null;

    /**
     * Toggles the status view and the form in opposite directions, so exactly one of them is
     * visible.
     */
    private void showProgress(final boolean show) {

        mFinishStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mFinishFormView.setVisibility(show ? View.GONE : View.VISIBLE);

    }

    private void updateGPSPosition() {
        mLatitude = mSocketService.getLatitude();
        mLongitude = mSocketService.getLongitude();
    }

    /**
     * Rebuilds the liquidation from scratch on each call, so it reflects the checkboxes as they
     * are now. Each entry's price is evaluated again with the current elapsed times. The entry
     * joins the applied list only when that price is nonzero and its checkbox exists and is
     * checked.
     */
    private void updateJsonTaximeterValues () {

        mJsonLiquidation = new JSONObject();
        mJsonAppliedSurcharges = new JSONArray();

        // Same JSON text that onCreate used to build the rows, so the ids here match the view ids
        // set there.
        String surchargesAndDiscountString = Controller.getTaximeterSurchargesAndDiscount();

        try {

            JSONArray surchargesAndDiscountArray = new JSONArray(surchargesAndDiscountString);

            if (surchargesAndDiscountArray != null) {

                for (int i = 0; i < surchargesAndDiscountArray.length(); i++) {

                    try {

                        double surchargeProductPrice = 0;

                        JSONObject surchargesAndDiscountJsonObject = surchargesAndDiscountArray.getJSONObject(i);

                        String surchargeProductPriceString = surchargesAndDiscountJsonObject.getString("price");

                        // Text that Utils.isNumeric rejects is treated as an expression schema.
                        // For example {"operacion":"+","numero1":"precio_minimo","numero2":"500"}
                        // yields the minimum fare plus 500. A schema that does not parse counts as
                        // 0, which keeps the entry out of the liquidation.
                        if (!Utils.isNumeric(surchargeProductPriceString)) {

                            try {

                                JSONObject surchargeProductPriceJSONObject = new JSONObject(surchargeProductPriceString);
                                surchargeProductPrice = makeOperationJSON(surchargeProductPriceJSONObject);

                            } catch (JSONException e) {
                                surchargeProductPrice = 0;
                                e.printStackTrace();
                            }

                        } else {
                            surchargeProductPrice = Double.valueOf(surchargeProductPriceString);
                        }

                        // The checkbox carries the surcharge id as its view id
                        CheckBox surchargeProductCheckBox = (CheckBox) findViewById(Integer.valueOf(surchargesAndDiscountJsonObject.getString("id")));

                        // Entries that got no row in onCreate have no checkbox with their id and
                        // are skipped. A non-integer id makes Integer.valueOf throw; the generic
                        // catch below absorbs that and skips only that entry.
                        if ((surchargeProductPrice != 0) && (surchargeProductCheckBox != null) && (surchargeProductCheckBox.isChecked())) {

                            mJsonAppliedSurcharges.put(surchargesAndDiscountJsonObject);

                        }

                    } catch (JSONException e) {e.printStackTrace();} catch (Exception e) { e.printStackTrace(); }

                }

            }

        } catch (JSONException e) {e.printStackTrace();}

        // Written after the loop so the applied list is complete. tripCost is the running total
        // after all toggles.
        try {
            mJsonLiquidation.put("tripCost", mTotalCost);
            mJsonLiquidation.put("distance", mDistanceTraveled);
            mJsonLiquidation.put("time", mTimeWaiting);
            mJsonLiquidation.put("units", mUnits);
            mJsonLiquidation.put("surchargesAndDiscount", mJsonAppliedSurcharges);
        } catch (JSONException e) {e.printStackTrace();}

    }

    /**
     * Arithmetic operators combine the first two numbers and ignore the other two. Comparison
     * operators compare the first two and return the third number when true and the fourth
     * otherwise. Division by zero and unknown operators give 0. Example: ">" with 90, 60, 1500, 0
     * returns 1500, while "/" with 7 and 0 returns 0.
     */
    double applyOperation(double numberOne, double numberTwo, double numberThree, double numberFour, String operation) {

        double operationResult = 0.0;
        double returnValue = 0.0;

        if (TextUtils.equals(operation, "+")) {
            operationResult = numberOne + numberTwo;
        } else if (TextUtils.equals(operation, "-")) {
            operationResult = numberOne - numberTwo;
        } else if (TextUtils.equals(operation, "*")) {
            operationResult = numberOne * numberTwo;
        } else if (TextUtils.equals(operation, "/")) {

            if (numberTwo != 0) {
                operationResult = numberOne / numberTwo;
            } else {
                operationResult = 0;
            }

        } else if (TextUtils.equals(operation, ">")) {
            returnValue = numberFour;
            if (numberOne > numberTwo) {
                returnValue = numberThree;
            }
        } else if (TextUtils.equals(operation, ">=")) {
            returnValue = numberFour;
            if (numberOne >= numberTwo) {
                returnValue = numberThree;
            }
        } else if (TextUtils.equals(operation, "<")) {
            returnValue = numberFour;
            if (numberOne < numberTwo) {
                returnValue = numberThree;
            }
        } else if (TextUtils.equals(operation, "<=")) {
            returnValue = numberFour;
            if (numberOne <= numberTwo) {
                returnValue = numberThree;
            }
        } else if (TextUtils.equals(operation, "==")) {
            returnValue = numberFour;
            if (numberOne == numberTwo) {
                returnValue = numberThree;
            }
        } else if (TextUtils.equals(operation, "!=")) {
            returnValue = numberFour;
            if (numberOne != numberTwo) {
                returnValue = numberThree;
            }
        } else {
            operationResult = 0;
        }

        // Comparisons yield the third value when true, the fourth otherwise
        if (TextUtils.equals(operation, ">") || TextUtils.equals(operation, ">=") ||
                TextUtils.equals(operation, "<") || TextUtils.equals(operation, "<=") ||
                TextUtils.equals(operation, "==") || TextUtils.equals(operation, "!=")) {

            operationResult = returnValue;

        }

        // Logs every evaluation at error level, nested ones included, with the operator, the first
        // two operands and the result.
        Log.e("Operation", String.valueOf(numberOne) + " " + operation + " " + String.valueOf(numberTwo) + " = " + String.valueOf(operationResult));

        return operationResult;
    }

    /**
     * Maps a schema argument to a number. Elapsed values use mServiceStartTime and mCurrentTime,
     * which onCreate sets before it evaluates any price. Unknown names and non-numeric text give 0.
     */
    double resolveValue(String valueArgument) {

        double value = 0.0;

        if (TextUtils.equals(valueArgument, "precio_minimo")) {
            value = mMinimumCost;
        } else if (TextUtils.equals(valueArgument, "costo_fraccion_tiempo")) {
            value = mSurchargeByHour;
        } else if (TextUtils.equals(valueArgument, "hours")) {
            // Long division truncates at each step. An elapsed 5,400,000 ms gives 5400 seconds, 90
            // minutes and 1 hour, not 1.5. If the start time never parsed, mServiceStartTime is 0
            // and the span runs from the epoch.
            value = (mCurrentTime - mServiceStartTime) / 1000 / 60 / 60;
        } else if (TextUtils.equals(valueArgument, "minutes")) {
            value = (mCurrentTime - mServiceStartTime) / 1000 / 60;
        } else if (TextUtils.equals(valueArgument, "seconds")) {
            value = (mCurrentTime - mServiceStartTime) / 1000;
        } else if (TextUtils.equals(valueArgument, "milliseconds")) {
            value = (mCurrentTime - mServiceStartTime);
        } else if (Utils.isNumeric(valueArgument)) {
            try {
                value = Double.parseDouble(valueArgument);
            } catch (Exception e) { }
        }

        return value;

    }

    /**
     * Recursively evaluates one node of a price schema. "operacion" picks the operator for
     * applyOperation. Each of "numero1" to "numero4" is either a nested node evaluated the same
     * way or text resolved by resolveValue. "funcion" can round the result to "decimales" places
     * or truncate it. Missing keys fall back to an empty operator and function, 0 decimals and the
     * operand text "0". Example:
     * {"operacion":"*","numero1":"minutes","numero2":"100","funcion":"floor"} after 90 minutes
     * gives 9000.
     */
    public double makeOperationJSON(JSONObject jsonObjectSchema) {

        // A missing operator leaves the empty string, which applyOperation treats as unknown and
        // turns into 0.
        String operation = "";
        try {
            operation = jsonObjectSchema.getString("operacion");
        } catch (Exception e) { }

        String func = "";
        try {
            func = jsonObjectSchema.getString("funcion");
        } catch (Exception e) { }

        int digitNumber = 0;
        try {
            digitNumber = jsonObjectSchema.getInt("decimales");
        } catch (Exception e) { }

        String firstValueArgument = "0";
        double firstValue = 0;

        // getJSONObject throws when the value is plain text or a number, so the catch is the
        // normal path for leaf operands.
        try {
            JSONObject firstValueJSON = jsonObjectSchema.getJSONObject("numero1");
            firstValue = makeOperationJSON(firstValueJSON);
        } catch (Exception e) {
            // Not a nested operation: resolve it as a plain value
            try {
                firstValueArgument = jsonObjectSchema.getString("numero1");
            } catch (JSONException e1) { }

            firstValue = resolveValue(firstValueArgument);
        }

        String secondValueArgument = "0";
        double secondValue = 0;

        try {
            JSONObject secondValueJSON = jsonObjectSchema.getJSONObject("numero2");
            secondValue = makeOperationJSON(secondValueJSON);
        } catch (Exception e) {
            try {
                secondValueArgument = jsonObjectSchema.getString("numero2");
            } catch (JSONException e1) { }

            secondValue = resolveValue(secondValueArgument);
        }

        String thirdValueArgument = "0";
        double thirdValue = 0;

        try {
            JSONObject thirdValueJSON = jsonObjectSchema.getJSONObject("numero3");
            thirdValue = makeOperationJSON(thirdValueJSON);
        } catch (Exception e) {
            try {
                thirdValueArgument = jsonObjectSchema.getString("numero3");
            } catch (JSONException e1) { }

            thirdValue = resolveValue(thirdValueArgument);
        }

        String fourthValueArgument = "0";
        double fourthValue = 0;

        try {
            JSONObject fourthValueJSON = jsonObjectSchema.getJSONObject("numero4");
            fourthValue = makeOperationJSON(fourthValueJSON);
        } catch (Exception e) {
            try {
                fourthValueArgument = jsonObjectSchema.getString("numero4");
            } catch (JSONException e1) { }

            fourthValue = resolveValue(fourthValueArgument);
        }

        // All four operands are evaluated before the operator is applied, so both outcomes of a
        // comparison are computed even though only one is returned.
        double priceResult = applyOperation(firstValue, secondValue, thirdValue, fourthValue, operation);

        double result = priceResult;

        if (TextUtils.equals(func, "round")) {

            result = Utils.round(priceResult, digitNumber);

        } else if (TextUtils.equals(func, "floor")) {

            // The cast drops the fraction toward zero: 12.9 becomes 12 and -12.9 becomes -12.
            // Values beyond the int range saturate at its limits.
            result = (int) (priceResult);

        }

        return result;

    }

    /**
     * Hands back the launching intent with RESULT_CANCELED, so the caller can tell the screen was
     * left without finishing the trip.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish_taximeter_service);

        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Failures while setting up the action bar, a missing bar included, are ignored.
        try {

            getSupportActionBar().setIcon(R.drawable.logo_medium);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_medium);

        } catch (Exception e) { }

        Controller = new Controller(getApplicationContext());
        mSQLHelper = new SQLiteHelper(getApplicationContext());

        Bundle extras = getIntent().getExtras();

        // Without extras there is no fare, so the screen closes at once and the caller receives
        // the default canceled result.
        if (extras == null) {finish(); return;}

        mMinimumCost = Controller.getTarifaMinima();

        mTaximeter = extras.getDouble(AppSettings.KEY_TAXIMETER_VALUE);
        mUnits = extras.getDouble(AppSettings.KEY_TAXIMETER_UNITS);
        mDistanceTraveled = extras.getDouble(AppSettings.KEY_TAXIMETER_DISTANCE);
        mTimeWaiting = extras.getDouble(AppSettings.KEY_TAXIMETER_WAITING_TIME);

        mTotalCost = mTaximeter;

        // Example: a fare of 3500 with a minimum of 4000 starts the total at 4000, while
        // mTaximeter keeps 3500.
        if (mTotalCost < mMinimumCost) { mTotalCost = mMinimumCost; }

        mFinishStatusView = findViewById(R.id.finishing_status);
        mFinishFormView = findViewById(R.id.finish_form);

        mTextViewTaximeter = (TextView) findViewById(R.id.textViewTaximeterPrice);

        mButtonContinue = (Button)findViewById(R.id.buttonFinish);
        mButtonCancel = (Button)findViewById(R.id.buttonCancel);

        // Only the visibility changes; the hidden text view still receives every total update.
        if (!Controller.canSeeTaximeterPrice()) {
            mTextViewTaximeter.setVisibility(View.GONE);
        }

        mHourStartSurcharge = Controller.getHoraInicioRecargo();
        mHourEndSurcharge = Controller.getHoraFinRecargo();
        mServiceStartDate = Controller.getServiceCreatedAt();

        // Price schemas below read the elapsed time, so both of its ends are set first.
        mCurrentTime = Utils.currentDateTime().getTime();
        try {
            // On a parse failure the start time stays 0 here. onCreate parses the same text again
            // further down.
            mServiceStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mServiceStartDate).getTime();
        } catch (ParseException e) { e.printStackTrace(); }

        LinearLayout mSurchargeDescriptionLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutSurchargeList);

        // JSON array of configured entries, each needing id, identification, operation, name,
        // price and exclude. A missing key throws and skips only that entry.
        String surchargesAndDiscount = Controller.getTaximeterSurchargesAndDiscount();

        Log.e("surchargesAndDiscount", surchargesAndDiscount);

        try {

            // If the whole array fails to parse, no row is built and the form shows only the
            // total.
            mJsonTaximeterSurcharges = new JSONArray(surchargesAndDiscount);

            if (mJsonTaximeterSurcharges != null) {

                for (int i = 0; i < mJsonTaximeterSurcharges.length(); i++) {

                    try {

                        JSONObject surchargesAndDiscountJsonObject = mJsonTaximeterSurcharges.getJSONObject(i);

                        String surchargeId = surchargesAndDiscountJsonObject.getString("id");
                        String surchargeIdentification = surchargesAndDiscountJsonObject.getString("identification");
                        String surchargeOperation = surchargesAndDiscountJsonObject.getString("operation");
                        String surchargeName = surchargesAndDiscountJsonObject.getString("name");
                        String surchargeProductPriceString = surchargesAndDiscountJsonObject.getString("price");

                        double surchargeProductPrice = 0;

                        if (!Utils.isNumeric(surchargeProductPriceString)) {

                            try {

                                JSONObject surchargeProductPriceJSONObject = new JSONObject(surchargeProductPriceString);
                                surchargeProductPrice = makeOperationJSON(surchargeProductPriceJSONObject);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                surchargeProductPrice = 0;
                            }

                        } else {
                            surchargeProductPrice = Double.valueOf(surchargeProductPriceString);
                        }

                        // exclude is read before the price check, so an entry without it gets no
                        // row even with a nonzero price. Text that is not a JSON array leaves an
                        // empty exclusion list.
                        String surchargeExclude = surchargesAndDiscountJsonObject.getString("exclude");

                        JSONArray surchargeExcludeJsonArray = new JSONArray();

                        try {
                            surchargeExcludeJsonArray = new JSONArray(surchargeExclude);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Entries priced 0, including those whose schema failed to evaluate, get
                        // no row and cannot be selected.
                        if (surchargeProductPrice != 0) {

                            // Inflated without a parent; the row is attached to the list layout
                            // once its fields are filled.
                            View mView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_surcharge_checkbox_form, null, false);

                            EditText surchargeItemEditTextId = (EditText) mView.findViewById(R.id.editTextSurchargeId);
                            TextView surchargeItemTextViewName = (TextView) mView.findViewById(R.id.textViewSurchargeName);
                            EditText surchargeItemEditTextPrice = (EditText) mView.findViewById(R.id.editTextSurchargePrice);
                            CheckBox surchargeItemCheckbox = (CheckBox) mView.findViewById(R.id.checkBoxSurchargeId);
                            // Using the surcharge id as the view id lets exclusion lists and
                            // updateJsonTaximeterValues find the checkbox with findViewById. A
                            // non-integer id throws here, before anything is added to the lists,
                            // so that entry gets no row.
                            surchargeItemCheckbox.setId(Integer.valueOf(surchargeId));
                            surchargeItemTextViewName.setText(surchargeName);
                            surchargeItemEditTextId.setText(surchargeId);
                            // The price is stored as text in the row, and the wiring loop below
                            // reads it back from there.
                            surchargeItemEditTextPrice.setText(String.valueOf(surchargeProductPrice));

                            listSurchargeEditTextId.add(surchargeItemEditTextId);
                            listSurchargeOperation.add(surchargeOperation);
                            listSurchargeEditTextPrice.add(surchargeItemEditTextPrice);
                            listSurchargeExcludeJsonArray.add(surchargeExcludeJsonArray);
                            listSurchargeCheckbox.add(surchargeItemCheckbox);

                            mSurchargeDescriptionLinearLayout.addView(mView);

                        }

                    } catch (JSONException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }

                }

            }

        } catch (JSONException e) { e.printStackTrace(); }

        // Second pass that wires one click listener per row. Price, operation and exclusions are
        // captured as finals, so each listener works on its own row. Prices are fixed here at
        // screen creation, not at click time.
        for (int i = 0; i < listSurchargeEditTextId.size(); i++) {

            EditText surchargePriceEditText = listSurchargeEditTextPrice.get(i);
            CheckBox surchargeCheckBox = listSurchargeCheckbox.get(i);

            int surchargeCheckBoxId = surchargeCheckBox.getId();

            String surchargePriceString = surchargePriceEditText.getText().toString();

            double surchargePriceValue = 0;

            // Reads back the text written into the row. If Utils.isNumeric rejects it, it is
            // parsed as a schema, and a failure gives 0.
            if (Utils.isNumeric(surchargePriceString)) {
                surchargePriceValue = Double.valueOf(surchargePriceString);
            } else {

                try {
                    surchargePriceValue = makeOperationJSON(new JSONObject(surchargePriceString));
                } catch (JSONException e) {
                    surchargePriceValue = 0;
                    e.printStackTrace();
                }

            }

            final JSONArray surchargeExcludeJsonArray = listSurchargeExcludeJsonArray.get(i);
            final String surchargeOperation = listSurchargeOperation.get(i);
            final double surchargePrice = surchargePriceValue;

            surchargeCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // isChecked already reports the state after the click has toggled it.
                    if (((CheckBox) v).isChecked()) {

                        // Disable the surcharges excluded by this one
                        if (surchargeExcludeJsonArray != null) {
                            for (int j = 0; j < surchargeExcludeJsonArray.length(); j++) {
                                try {
                                    int excludedId = surchargeExcludeJsonArray.getInt(j);
                                    CheckBox excludedCheckBox = (CheckBox) findViewById(excludedId);
                                    if (excludedCheckBox != null) {
                                        excludedCheckBox.setEnabled(false);
                                    }
                                } catch (JSONException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
                            }
                        }

                        // replace and hour swap the total for the price, plus adds to the total
                        // and the surcharge sum, and subtract takes from the total and adds to the
                        // discount sum. Other operation names change nothing but still redraw.
                        // Example: with a total of 4000, checking a plus entry of 500 gives 4500
                        // and a surcharge of 500, and unchecking returns 4000 and 0.
                        if (TextUtils.equals(surchargeOperation, "replace")) {
                            mTotalCostTemp = mTotalCost;
                            mTotalCost = surchargePrice;
                        } else if (TextUtils.equals(surchargeOperation, "plus")) {
                            mTotalCost = mTotalCost + surchargePrice;
                            mTotalSurcharge = mTotalSurcharge + surchargePrice;
                        } else if (TextUtils.equals(surchargeOperation, "subtract")) {
                            mTotalCost = mTotalCost - surchargePrice;
                            mTotalDiscount = mTotalDiscount + surchargePrice;
                        } else if (TextUtils.equals(surchargeOperation, "hour")) {
                            mTotalCostTemp = mTotalCost;
                            mTotalCost = surchargePrice;
                            // The hour operation also shows a long toast, besides replacing the
                            // total.
                            Toast.makeText(getApplicationContext(), "S\u00f3lo se est\u00e1 aplicando el recargo por hora.", Toast.LENGTH_LONG).show();
                        }

                        // The "#" pattern prints no decimals and rounds half to even. So 4500.5
                        // displays as 4500, while mTotalCost keeps the fraction.
                        DecimalFormat format = new DecimalFormat("#");
                        mTextViewTaximeter.setText(format.format(mTotalCost));

                    } else {

                        // Enable again the surcharges excluded by this one
                        if (surchargeExcludeJsonArray != null) {
                            for (int j = 0; j < surchargeExcludeJsonArray.length(); j++) {
                                try {
                                    int excludedId = surchargeExcludeJsonArray.getInt(j);
                                    CheckBox excludedCheckBox = (CheckBox) findViewById(excludedId);
                                    if (excludedCheckBox != null) {
                                        excludedCheckBox.setEnabled(true);
                                    }
                                } catch (JSONException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
                            }
                        }

                        // Restores the single snapshot, which is the total as it stood when the
                        // latest replace or hour entry was checked.
                        if (TextUtils.equals(surchargeOperation, "replace")) {
                            mTotalCost = mTotalCostTemp;
                        } else if (TextUtils.equals(surchargeOperation, "plus")) {
                            mTotalCost = mTotalCost - surchargePrice;
                            mTotalSurcharge = mTotalSurcharge - surchargePrice;
                        } else if (TextUtils.equals(surchargeOperation, "subtract")) {
                            mTotalCost = mTotalCost + surchargePrice;
                            mTotalDiscount = mTotalDiscount - surchargePrice;
                        }

                        // An hour entry is undone the same way as replace, from the same snapshot.
                        if (TextUtils.equals(surchargeOperation, "hour")) {
                            mTotalCost = mTotalCostTemp;
                        }

                        DecimalFormat format = new DecimalFormat("#");
                        mTextViewTaximeter.setText(format.format(mTotalCost));

                    }

                }

            });

        }

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");

        Date currentDate = new Date();
        String currentDateString = s.format(currentDate);

        String hourStartSurchargeString = "";

        try {
            // Keeps the text before the first colon, so "22:00" gives "22". A null setting is
            // caught and the text stays empty.
            hourStartSurchargeString = mHourStartSurcharge.split(":")[0];
        } catch (NullPointerException e) { e.printStackTrace(); }

        String hourEndSurchargeString = "";

        try {
            hourEndSurchargeString = mHourEndSurcharge.split(":")[0];
        } catch (NullPointerException e) { e.printStackTrace(); }

        String hourStartString = "";

        try {
            // Takes the hour from the time after the space, so "... 14:30:00" gives "14". A start
            // without a time part throws and is caught.
            hourStartString = mServiceStartDate.split(" ")[1].split(":")[0];
        } catch (NullPointerException e) { e.printStackTrace(); } catch (ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Formatting and parsing back drops the milliseconds of the current instant.
        String currentDateTime = simpleDateFormat.format(currentDate);

        try {
            today = simpleDateFormat.parse(currentDateTime);
            // mCurrentTime is overwritten after the row prices were computed. The new value
            // reaches later evaluations in updateJsonTaximeterValues, but not the prices the
            // listeners captured.
            mCurrentTime = today.getTime();
        } catch (ParseException e) { e.printStackTrace();}

        try {
            Date startDateTime = simpleDateFormat.parse(mServiceStartDate);
            // Same parse as at the start of onCreate; a failure keeps the earlier value.
            mServiceStartTime = startDateTime.getTime();
        } catch (ParseException e) { e.printStackTrace(); }

        String hourCurrentString = "";

        try {
            // Current hour, split the same way as the start hour.
            hourCurrentString = currentDateTime.split(" ")[1].split(":")[0];
        } catch (NullPointerException e) { e.printStackTrace(); }

        int hourStart = 0;
        int startHour = 0;
        int endHour = 0;

        // Hours that are not configured, or a start date without a time, leave 0.
        try {
            // One try covers all three parses, so a failure on one leaves it and every later value
            // at 0.
            hourStart = Integer.valueOf(hourStartString);
            startHour = Integer.valueOf(hourStartSurchargeString);
            endHour = Integer.valueOf(hourEndSurchargeString);
        } catch (NumberFormatException e) { e.printStackTrace(); }

        // Example: a window from 22 to 5 gives 24 - 22 + 5 + 24 = 31.
        int totalHousrsSurcharge = 24 - startHour + endHour + 24;

        // Example: a service started at hour 3, with the window from 22 to 5, makes hourStart 3 +
        // 22 = 25.
        if (hourStart <= endHour) {
            hourStart = hourStart + startHour;
        }

        DecimalFormat format = new DecimalFormat("#");

        // Draws the starting total before any checkbox is touched.
        mTextViewTaximeter.setText(format.format(mTotalCost));

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Digital.otf");
        // The total is shown in the font loaded from the app's assets.
        mTextViewTaximeter.setTypeface(typeface);

        mButtonContinue.setOnClickListener(new FinishServiceClickListener());
        mButtonCancel.setOnClickListener(new CancelFinishServiceClickListener());

    }

    /**
     * Confirm handler. The boolean preference enter_email decides whether a dialog first asks for
     * an extra address; otherwise the stored notification email is checked and the service is
     * finished at once. Both paths set the finished time, state code "3" and trip cost in
     * Controller before starting FinishServiceTask. The task reads those values back when it
     * builds the request.
     */
    class FinishServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Runs first so the liquidation matches the checkboxes at the moment of confirming,
            // whichever path follows.
            updateJsonTaximeterValues(); // Update JSON Taximeter Values

            final String EMAIL_COLUMN = "enter_email";

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(FinishTaximeterServiceActivity.this);

            boolean enterEmail = sharedPrefs.getBoolean(EMAIL_COLUMN, false);

            if(enterEmail){

                DialogFragment requestEmail = new RequestEmailDialogFragment();
                requestEmail.show(getSupportFragmentManager(), "RequestEmail");

            } else {

                // The stored address is kept only if it contains "@"; otherwise the list starts
                // empty.
                String emailsTemp = Controller.getNotificationEmail();
                Boolean everythingOK = true;

                if ((emailsTemp != null) && (emailsTemp.contains("@"))){

                    if (!TextUtils.isEmpty("".trim())) {
                        emailsTemp = "," + emailsTemp;
                    }

                } else {
                    emailsTemp = "";
                }

                if (("" != null) && ("".contains("@"))){
                    if (!TextUtils.isEmpty(emailsTemp.trim())) {
                        emailsTemp = emailsTemp+",";
                    } else {
                        emailsTemp = "";
                    }
                }

                try {
                    // Every comma-separated part must contain "@", or mEmails is left unchanged.
                    // An empty list splits into one empty part, so it too leaves mEmails as it
                    // was.
                    String[] arrayEmails = emailsTemp.trim().split(",");
                    if (arrayEmails.length>0){
                        Boolean emailCorrectFormat = false;
                        for (int i=0;i<arrayEmails.length;i++){
                            if (arrayEmails[i].contains("@")) {
                                emailCorrectFormat = true;
                            } else {
                                everythingOK = false;
                            }
                        }
                        if (emailCorrectFormat && everythingOK){
                            mEmails = emailsTemp.trim();
                        }
                    }
                } catch (NullPointerException e){ }

                  // Written before the task starts, because doInBackground sends
                  // getServiceStateCode and getServiceFinishedAt.
                  Controller.setServiceFinishedAt(Utils.currentDateTimeString());
                  Controller.setServiceStateCode("3");
                  Controller.setTripCost(mTotalCost);

                  // A fresh task on each confirm, since an AsyncTask instance can be executed only
                  // once.
                  mTaskFinishService = new FinishServiceTask();
                  mTaskFinishService.execute((Void) null);

            }

        }

    }

    /**
     * Cancel vibrates briefly and closes without setting a result, so the caller sees the default
     * canceled result.
     */
    class CancelFinishServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(100);

            finish();

        }

    }

    /**
     * Dialog that asks for an extra address. It must be shown from FinishTaximeterServiceActivity,
     * because it casts its host to that class and writes into its fields.
     */
    @SuppressLint("ValidFragment")
    public static class RequestEmailDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final FinishTaximeterServiceActivity activity = (FinishTaximeterServiceActivity) getActivity();

            LayoutInflater inflater = getActivity().getLayoutInflater();

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

            final View dialogView = inflater.inflate(R.layout.dialog_taximeter_service_send_email, null);

            builder.setView(dialogView)

                    .setPositiveButton(R.string.btn_taxi_service_dialog_verification_code_continue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            EditText dialogEditTextVerificationCode = (EditText) dialogView.findViewById(R.id.edit_dialog_taxi_service_verification_code_code);
                            String textEnterEmail = dialogEditTextVerificationCode.getText().toString();
                            Boolean everythingOK = true;

                            // The entered text goes first and the stored address second, joined by
                            // a comma, when the stored one contains "@". Otherwise the entered
                            // text stands alone. Example: entry A with stored B gives "A,B".
                            String emailsTemp = activity.Controller.getNotificationEmail();
                            String emails = "";

                            if ((emailsTemp != null) && (emailsTemp.contains("@"))){
                                if (!TextUtils.isEmpty(textEnterEmail.trim())) {
                                    emailsTemp = textEnterEmail + "," + emailsTemp;
                                }
                            } else {
                                emailsTemp = textEnterEmail;
                            }

                            if (("" != null) && ("".contains("@"))){
                                if (!TextUtils.isEmpty(emailsTemp.trim())) {
                                    emails = emailsTemp+",";
                                }
                            } else {
                                emails = emailsTemp;
                            }

                            try {
                                // Same check as the direct path: every part needs "@", otherwise
                                // mEmails keeps its earlier value. An empty entry with no stored
                                // address leaves it unchanged.
                                String[] arrayEmails = emails.trim().split(",");
                                if (arrayEmails.length > 0){
                                    Boolean emailCorrectFormat = false;
                                    for (int i=0; i<arrayEmails.length; i++){
                                        if (arrayEmails[i].contains("@")) {
                                            emailCorrectFormat = true;
                                        } else {
                                            everythingOK = false;
                                        }
                                    }
                                    if (emailCorrectFormat && everythingOK){
                                        activity.mEmails = emails.trim();
                                    } else if (emailCorrectFormat){
                                        // Wrong Format
                                    }
                                }
                            } catch (NullPointerException e){ }

                            // Continue finishes the service whether or not the addresses passed
                            // the check.
                            activity.Controller.setServiceFinishedAt(Utils.currentDateTimeString());
                            activity.Controller.setServiceStateCode("3");
                            activity.Controller.setTripCost(activity.mTotalCost);

                            // The inner task is created through the host instance, because this
                            // fragment class is static.
                            activity.mTaskFinishService = activity.new FinishServiceTask();
                            activity.mTaskFinishService.execute((Void) null);

                        }

                    })

                    .setNegativeButton(R.string.btn_taxi_service_dialog_verification_code_cancel, new DialogInterface.OnClickListener() {

                        // Cancel only closes the dialog; the service stays open and confirm can be
                        // pressed again.
                        public void onClick(DialogInterface dialog, int id) {

                        }

                    });

            return builder.create();

        }

    }

    /**
     * onPreExecute shows progress, doInBackground resolves the destination and sends the trip, and
     * onPostExecute closes the screen with RESULT_OK. The HTTP client is synchronous, so the
     * server reply is handled before the local finishService write. The task reports success
     * whatever the server answers.
     */
    public class FinishServiceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);

        }

        @Override
        protected Boolean doInBackground(Void... argument) {

            // Place names are requested in the device's default locale.
            Geocoder mGeocoder = new Geocoder(getBaseContext(), Locale.getDefault());

            Double latitude = 0.0;
            Double longitude = 0.0;

            // Until the socket service is bound, the destination is taken as latitude 0 and
            // longitude 0.
            if (mSocketService != null) {
                latitude = mSocketService.getLatitude();
                longitude = mSocketService.getLongitude();
            }

            String addressOrigin = "";
            String country = "";
            String countryCode = "";
            String city = "";
            String adminAreaLevelTwoGmaps = "";
            String adminAreaLevelThreeGmaps = "";

            try {

                List<Address> mMatches = mGeocoder.getFromLocation(latitude, longitude, 1); // Obtener direccion.

                // With no match, every address field keeps its empty value.
                if (mMatches.size() > 0) {

                    addressOrigin = mMatches.get(0).getAddressLine(0);
                    country = mMatches.get(0).getCountryName();
                    countryCode = mMatches.get(0).getCountryCode();

                    String localTemp = mMatches.get(0).getAddressLine(1);

                    try {
                        // The text before the first comma of the second address line is a first
                        // guess at the city. A missing line throws and is caught, and a non-null
                        // locality replaces the guess.
                        city = localTemp.split(",")[0];
                    } catch (NullPointerException e) { e.printStackTrace(); }

                    if (mMatches.get(0).getLocality()!=null) {
                        city = mMatches.get(0).getLocality();
                    }

                    adminAreaLevelTwoGmaps = mMatches.get(0).getSubAdminArea();
                    adminAreaLevelThreeGmaps = mMatches.get(0).getAddressLine(1);

                    // The two area levels fill in for each other, and the city stands in when both
                    // are missing. The order matters: the first two lines copy whichever exists
                    // before the third checks for two nulls.
                    if ((adminAreaLevelThreeGmaps==null) && (adminAreaLevelTwoGmaps!=null)) { adminAreaLevelThreeGmaps = adminAreaLevelTwoGmaps;}
                    if ((adminAreaLevelTwoGmaps==null) && (adminAreaLevelThreeGmaps!=null)) { adminAreaLevelTwoGmaps = adminAreaLevelThreeGmaps;}
                    if ((adminAreaLevelTwoGmaps==null) && (adminAreaLevelThreeGmaps==null)) { adminAreaLevelThreeGmaps = city; adminAreaLevelTwoGmaps = city;}

                    String latitudeString = String.valueOf(latitude);
                    String longitudeString = String.valueOf(longitude);

                }

            } catch (Exception e) {

                // Any Geocoder failure, for example no network or no geocoding backend, falls back
                // to the HTTP geocoding web service with the same coordinates.
                String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=true";
                HttpGet httpGet = new HttpGet(url);
                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    int b;
                    // Reads one byte at a time and appends each byte as one char. A network error
                    // leaves the text empty or partial.
                    while ((b = stream.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                } catch (ClientProtocolException e1) {} catch (IOException e1) {}

                JSONObject jsonObject = new JSONObject();
                try {
                    // Text that is not JSON leaves the empty object. getString("status") then
                    // throws and is caught, so the fields keep their empty values.
                    jsonObject = new JSONObject(stringBuilder.toString());
                } catch (JSONException e1) { e1.printStackTrace(); }

                try {
                    String status = jsonObject.getString("status").toString();
                    // Only an OK status is read; any other status leaves the fields as they are.
                    if(status.equalsIgnoreCase("OK")){
                        JSONArray results = jsonObject.getJSONArray("results");
                        int i = 0;
                        // Only the first result is handled, because i is set to the array length
                        // at the end of the first pass. An empty results array throws on index 0
                        // and is caught below.
                        do{
                            JSONObject result = results.getJSONObject(i);
                            JSONArray typesArray = result.getJSONArray("types");
                            JSONArray addressComponents = result.getJSONArray("address_components");
                            String type = typesArray.getString(0);
                            // The address comes from the first result only when that result's
                            // first type is street_address, and only the text before the first
                            // comma is kept.
                            if(type.equalsIgnoreCase("street_address")){
                                String streetAddress = result.getString("formatted_address");
                                addressOrigin = streetAddress.split(",")[0];
                            }
                            int j = 0;
                            // Every component of that result is visited and matched on its first
                            // type only. A later component of the same type overwrites an earlier
                            // one.
                            do{
                                JSONObject addressComponent = addressComponents.getJSONObject(j);
                                JSONArray typesArray2 = addressComponent.getJSONArray("types");
                                String type2 = typesArray2.getString(0);
                                if(type2.equalsIgnoreCase("locality")){
                                    city = addressComponent.getString("long_name");
                                }else if(type2.equalsIgnoreCase("postal_town")){
                                    city = addressComponent.getString("long_name");
                                }else if(type2.equalsIgnoreCase("country")){
                                    country = addressComponent.getString("long_name");
                                    countryCode = addressComponent.getString("short_name");
                                }else if(type2.equalsIgnoreCase("administrative_area_level_2")){
                                    adminAreaLevelTwoGmaps = addressComponent.getString("long_name");
                                }else if(type2.equalsIgnoreCase("administrative_area_level_3")){
                                    adminAreaLevelThreeGmaps = addressComponent.getString("long_name");
                                }
                                j++;
                            }while(j<addressComponents.length());
                            i = results.length();
                        }while(i<results.length());
                    }

                    // Same fallbacks as in the Geocoder branch, applied even when the status was
                    // not OK.
                    if ((adminAreaLevelThreeGmaps==null) && (adminAreaLevelTwoGmaps!=null)) { adminAreaLevelThreeGmaps = adminAreaLevelTwoGmaps;}
                    if ((adminAreaLevelTwoGmaps==null) && (adminAreaLevelThreeGmaps!=null)) { adminAreaLevelTwoGmaps = adminAreaLevelThreeGmaps;}
                    if ((adminAreaLevelTwoGmaps==null) && (adminAreaLevelThreeGmaps==null)) { adminAreaLevelThreeGmaps = city; adminAreaLevelTwoGmaps = city;}

                    String latitudeString = String.valueOf(latitude);
                    String longitudeString = String.valueOf(longitude);

                } catch (JSONException e1) { e1.printStackTrace(); }

            }

            int androidVersion = 0;

            try { androidVersion = Build.VERSION.SDK_INT; } catch (Exception e) { }

            String addressFinish = addressOrigin;
            String addressComplementFinish = adminAreaLevelThreeGmaps;
            String cityFinish = city;
            String countryFinish = country;
            String countryCodeFinish = countryCode;

            String latitudeString = String.valueOf(latitude);
            String longitudeString = String.valueOf(longitude);

            // The destination is saved in Controller before the request; destiny_address below is
            // read back from there.
            Controller.setServiceDestinyAddress(addressFinish);
            Controller.setServiceDestinyLatitude(latitude);
            Controller.setServiceDestinyLongitude(longitude);

            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            // user_id and driver_id both carry Controller.getUserId().
            params.add("user_id", String.valueOf(Controller.getUserId()));
            params.add("driver_id", String.valueOf(Controller.getUserId()));
            params.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
            params.add("driver_full_name", Controller.getDriverFullName());
            params.add("license_plate", Controller.getVehicleLicensePlate());
            params.add("gps_id", String.valueOf(Controller.getGpsDeviceID()));
            params.add("service_unique_id", Controller.getServiceUniqueId());
            params.add("mobile_number", "");
            params.add("service_payment_mode_id", String.valueOf(Controller.getServicePaymentModeCode()));
            params.add("service_type_id", String.valueOf(Controller.getServiceTypeCode()));
            params.add("service_status_id", String.valueOf(Controller.getServiceStateCode()));
            params.add("service_remote_status_id", String.valueOf(Controller.getServiceRemoteStateCode()));
            params.add("service_assignment_mode_id", String.valueOf(Controller.getServiceAssignmentModeCode()));
            params.add("origin_latitude", String.valueOf(Controller.getServiceOriginLatitude()));
            params.add("origin_longitude", String.valueOf(Controller.getServiceOriginLongitude()));
            params.add("origin_address", Controller.getServiceOriginAddress());
            params.add("origin_complement", Controller.getServiceOriginAddressComplement());
            params.add("origin_city", Controller.getServiceOriginCity());
            // The origin country fields carry the country found at the finishing position.
            params.add("origin_country", countryFinish);
            params.add("origin_country_code", countryCodeFinish);
            params.add("destiny_latitude", latitudeString);
            params.add("destiny_longitude", longitudeString);
            params.add("destiny_address", Controller.getServiceDestinyAddress());
            params.add("destiny_complement", addressComplementFinish);
            params.add("destiny_city", cityFinish);
            params.add("destiny_country", countryFinish);
            params.add("destiny_country_code", countryCodeFinish);
            params.add("app_version_code", String.valueOf(41));
            params.add("app_version_name", "1.4.1");
            params.add("android_version", String.valueOf(androidVersion));
            params.add("device", "android");
            params.add("observations", "");
            params.add("description", "");
            params.add("service_source", "origen-servicio-movil");
            params.add("email", mEmails);
            // Numbers are sent as Java text, so a total of 4500 goes as 4500.0.
            params.add("trip_cost", String.valueOf(mTotalCost));
            params.add("distance", String.valueOf(mDistanceTraveled));
            params.add("time", String.valueOf(mTimeWaiting));
            params.add("units", String.valueOf(mUnits));
            params.add("surcharge", String.valueOf(mTotalSurcharge));
            params.add("discount", String.valueOf(mTotalDiscount));
            params.add("json_service_liquidation", mJsonLiquidation.toString());
            params.add("json_taximeter_configuration", Controller.getJsonStringTaximeterConfigurationResponse().toString());
            params.add("start_date", Controller.getServiceStartedAt());
            params.add("end_date", Controller.getServiceFinishedAt());

            Log.e("JSON Service Finish: ", Controller.getJsonStringTaxiServiceResponse());

            // SyncHttpClient runs the request on this background thread and calls the handler
            // before post returns, so the callbacks below finish before finishService runs.
            client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/synchronizeTaximeterService",
                    params,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                            super.onFailure(statusCode, headers, errorResponse, throwable);

                            if (errorResponse != null) { Log.e("errorResponse: ", errorResponse); }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            if (errorResponse != null) { Log.e("errorResponse: ", errorResponse.toString()); }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            if (errorResponse != null) { Log.e("errorResponse: ", errorResponse.toString()); }

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            Log.e("Response: ",response.toString());

                            try {

                                // Only code 1 updates records. Any other code, or a reply without
                                // one, is logged and otherwise ignored.
                                int serviceStatus = response.getInt("code");

                                switch (serviceStatus){

                                    case 1:
                                        int serviceID = 0;
                                        int statusCodeResponse = 0;

                                        try {
                                            // If the status is missing, both values stay 0. If
                                            // only the id is missing, the id becomes 0 and the
                                            // status already read is kept. Both are stored even
                                            // when they are 0.
                                            statusCodeResponse = response.getJSONObject("data").getJSONObject("service").getInt("statusCode");
                                            serviceID = response.getJSONObject("data").getJSONObject("service").getInt("id");
                                        } catch (JSONException e) { e.printStackTrace(); serviceID = 0;
                                        } catch (Exception e) { e.printStackTrace(); serviceID = 0; }

                                        Controller.setServiceRemoteStateCode(String.valueOf(statusCodeResponse));
                                        Controller.setTaxiServiceRemoteID(String.valueOf(serviceID));

                                        // Stores the server id and status, plus the addresses, in
                                        // the local service row.
                                        mSQLHelper.updateServiceInformation(
                                                Controller.getServiceUniqueId(),
                                                Controller.getServiceStateCode(),
                                                serviceID,
                                                statusCodeResponse,
                                                Utils.currentDateTimeString(),
                                                mEmails,
                                                Controller.getJsonStringTaxiServiceResponse()
                                        );

                                        break;

                                    default: break;

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    });

            Log.e("mJsonObjectLiquidation", mJsonLiquidation.toString());

            // Runs after the request whether it succeeded or not, so the trip is recorded locally
            // with its liquidation and emails.
            mSQLHelper.finishService(
                    Controller.getServiceUniqueId(),
                    Controller.getServiceStateCode(),
                    Utils.currentDateTimeString(),
                    Controller.getJsonStringTaxiServiceResponse(),
                    mJsonLiquidation.toString(),
                    mEmails
            );

            return true;

        }

        @Override
        protected void onPostExecute(final Boolean boolFinish) {

            onFinishResult(boolFinish);

        }

        /**
         * Hides the progress view and clears the task reference. It then returns RESULT_OK with
         * the launching intent and closes the screen.
         */
        protected void onFinishResult(final Boolean boolFinish) {

            showProgress(false);

            mTaskFinishService = null;

            Log.e("SEND RESULT_OK","SEND RESULT_OK");
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);
            finish();

        }

        @Override
        protected void onCancelled() { showProgress(false); }

    }

    private ServiceConnection mConnection = new ServiceConnection() {

        // The binder is cast to SocketService.LocalBinder, so the service must return that binder
        // type.
        public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            mBoundSocketService = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mSocketService keeps its last reference.
            mBoundSocketService = false;
        }

    };

    private ServiceConnection mTaximeterConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to TaximeterService.LocalTaximeterBinder; the flag below drives
            // unbinding in onDestroy.
            TaximeterService.LocalTaximeterBinder binder = (TaximeterService.LocalTaximeterBinder) service;

            mTaximeterService = binder.getTaximeterService();

            mTaximeterBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mTaximeterBound = false;
        }

    };

    @Override
    protected void onDestroy() {

        // Unbinds only connections marked as bound, then clears each flag.
        if (mBoundSocketService) { unbindService(mConnection); mBoundSocketService = false; }

        if (mTaximeterBound) { unbindService(mTaximeterConnection); mTaximeterBound = false; }

        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the static tracker in MyApplication; onResume reports the matching
        // resume.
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

        // Flags 0 lack BIND_AUTO_CREATE, so the binding connects only to a service that already
        // exists. Otherwise mSocketService stays null and the trip is sent with coordinates 0,0.
        bindService(new Intent(this, SocketService.class), mConnection, 0);

        bindService(new Intent(this, TaximeterService.class), mTaximeterConnection, 0);

    }

}
