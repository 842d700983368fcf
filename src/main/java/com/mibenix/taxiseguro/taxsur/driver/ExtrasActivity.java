/*
 * Shows the fare at the end of a taxi service and lets the driver adjust it before finishing.
 * onCreate takes the fare from the launching intent and raises it to the stored minimum. It adds
 * one checkbox row for each configured surcharge or discount whose price is non-zero, whether that
 * price is fixed or computed by the makeOperationJSON, applyOperation and resolveOperand formula
 * evaluator. Checking rows or typing a new fare changes the shared running total mTotalCost and
 * the surcharge and discount sums. The Continue button rebuilds the liquidation JSON from the
 * checked rows, may ask for a voucher password, stores the figures through Controller and returns
 * RESULT_OK; Back returns RESULT_CANCELED.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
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

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to SocketService in onStart and registers a broadcast receiver in onCreate; onDestroy
 * undoes both.
 */
public class ExtrasActivity extends AppCompatActivity {

    /**
     * Fare passed in the launching intent under AppSettings.KEY_TARIFF_VALUE, kept as received,
     * before the minimum is applied.
     */
    private double mInitialCost = 0.0;
    /**
     * Running total shown on screen; every checkbox click, the manual tariff dialog and the final
     * save read or write it.
     */
    private double mTotalCost = 0.0;
    /**
     * A single saved total, written by replace rows, hour rows and the manual tariff dialog before
     * they overwrite mTotalCost. Unchecking a replace or hour row restores whatever was saved
     * last, so the order of those actions decides the restored value.
     */
    private double mTotalCostTemp = 0.0;
    /**
     * Sum of the prices of checked plus rows; stored through Controller as the trip surcharge.
     */
    private double mTotalSurcharge = 0.0;
    /**
     * Sum of the prices of checked subtract rows; stored through Controller as the trip discount.
     */
    private double mTotalDiscount = 0.0;
    private double mFlagPull = 0.0;
    private double mMinimumCost = 0.0;
    /**
     * Value that the formula operand costo_fraccion_tiempo resolves to.
     */
    private double mSurchargeByHour = 0.0;
    private String mHourStartSurcharge = "";
    private String mHourEndSurcharge = "";
    private Boolean isTodayHoliday = false;
    private Boolean isTomorrowHoliday = false;
    private Boolean mCurrencyDecimals = false;
    private String mLoginDate = "";
    /**
     * Pickup time text read from Controller and parsed with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private String mServiceStartDate = "";
    Date currentDate = null;
    Date referenceDate = null;
    /**
     * Ends of the elapsed trip time, which resolveOperand turns into hours, minutes, seconds or
     * milliseconds for price formulas.
     */
    long serviceStartMillis = 0;
    long currentMillis = 0;

    JSONObject liquidationJson = new JSONObject();
    JSONArray appliedSurcharges = new JSONArray();
    private JSONArray tagsJsonArray;
    /**
     * These five lists are parallel: index i in each belongs to the same surcharge row, and
     * onCreate appends to all of them together.
     */
    private List<CheckBox> listSurchargeCheckbox = new ArrayList<>();
    private List<EditText> listSurchargeEditTextPrice = new ArrayList<>();
    private List<String> listSurchargeOperation = new ArrayList<>();
    private List<EditText> listSurchargeEditTextId = new ArrayList<>();
    private List<JSONArray> listSurchargeExcludeJsonArray = new ArrayList<>();

    /**
     * Parsed surcharge configuration from onCreate; updateJsonTaximeterValues parses the stored
     * string again instead of reading this array.
     */
    JSONArray taximeterSurcharges = new JSONArray();

    /**
     * The field has the same name as its type, and Java resolves a simple name to the variable
     * first, so every Controller.x call in this class goes to this instance.
     */
    private Controller Controller;
    private SQLiteHelper mSQLHelper;
    private TextView mTextCost;
    private Button mButtonContinue;
    private Button mButtonCancel;
    private SocketService mSocketService;
    private MyBroadcastReceiver mMyReceiver;
    private String mOriginalVoucherBillingMode;

    @Override
    public void onBackPressed() {
        // Returns the launching intent with RESULT_CANCELED, so the caller gets no confirmed cost.
        setResult(Activity.RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extras);
        Controller = new Controller(getApplicationContext());
        mSQLHelper = new SQLiteHelper(this.getApplicationContext());

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            this.finish();
        }

        mOriginalVoucherBillingMode = Controller.getVoucherBillingMode();
        mFlagPull = Controller.getFlagPullMoney();
        mMinimumCost = Controller.getTarifaMinima();
        mCurrencyDecimals = Controller.hasMonedaConDecimales();
        mInitialCost = extras.getDouble(AppSettings.KEY_TARIFF_VALUE);

        mTotalCost =  mInitialCost;
        // Example: a fare of 8000 with a minimum of 10000 starts the total at 10000, while
        // mInitialCost keeps 8000.
        if(mTotalCost < mMinimumCost){
            mTotalCost = mMinimumCost;
        }
        mTextCost = (TextView) findViewById(R.id.textViewTariff);
        mButtonContinue = (Button)findViewById(R.id.buttonContinue);
        mButtonCancel = (Button)findViewById(R.id.buttonCancel);

        mHourStartSurcharge = Controller.getHoraInicioRecargo();
        mHourEndSurcharge = Controller.getHoraFinRecargo();
        mServiceStartDate = Controller.getPassengerPickupTime();
        // Price formulas below read the elapsed trip time, so both of its ends are set first.
        currentMillis = Utils.currentDateTime().getTime();
        try {
            // If parsing fails, serviceStartMillis stays 0, and time operands then count from the
            // epoch.
            serviceStartMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mServiceStartDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView textViewEnterTariff = (TextView) findViewById(R.id.textViewEnterTariff);
        textViewEnterTariff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterTariffValue();
            }
        });

        LinearLayout linearLayoutSurchargeList = (LinearLayout)findViewById(R.id.linearLayoutSurchargeList);

        // The configuration is a JSON array of objects. Each object is read for id,
        // identification, operation, name, price and exclude; a missing key throws, and the catch
        // below skips that entry.
        String surchargesAndDiscount = Controller.getTaximeterSurchargesAndDiscount();
        Log.e("surchargesAndDiscount", surchargesAndDiscount);
        try {
            taximeterSurcharges = new JSONArray(surchargesAndDiscount);
            if(taximeterSurcharges !=null) {
                for (int c = 0; c < taximeterSurcharges.length(); c++) {
                    try {
                        JSONObject tagObject = taximeterSurcharges.getJSONObject(c);
                        String tagId = tagObject.getString("id");
                        tagObject.getString("identification");
                        String tagOperation = tagObject.getString("operation");
                        String tagName = tagObject.getString("name");
                        // price is either a plain number or a JSON formula object. A formula is
                        // evaluated now, against the elapsed time known at this moment.
                        String tagPriceString = tagObject.getString("price");
                        double tagPrice = 0.0;
                        if(Utils.isNumeric(tagPriceString)){
                            tagPrice = Double.valueOf(tagPriceString);
                        }else{
                            try {
                                JSONObject pricingObject = new JSONObject(tagPriceString);
                                tagPrice = makeOperationJSON(pricingObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // exclude lists the ids of other entries to disable while this one is
                        // checked; if it does not parse, the empty array means no exclusions.
                        String excludeString = tagObject.getString("exclude");
                        JSONArray exclude = new JSONArray();
                        try{
                            exclude = new JSONArray(excludeString);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Entries whose price is 0 get no row and cannot be applied. That includes
                        // formulas that evaluate to 0 or fail to parse.
                        if(tagPrice != 0.0){
                            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                            View surchargeView = inflater.inflate(R.layout.layout_surcharge_checkbox_form, null, false);
                            EditText editTextSurchargeId = (EditText) surchargeView.findViewById(R.id.editTextSurchargeId);
                            TextView textViewSurchargeName = (TextView) surchargeView.findViewById(R.id.textViewSurchargeName);
                            EditText editTextSurchargePrice = (EditText) surchargeView.findViewById(R.id.editTextSurchargePrice);
                            CheckBox checkBoxSurchargeId = (CheckBox) surchargeView.findViewById(R.id.checkBoxSurchargeId);
                            // The checkbox takes the entry id as its view id, so exclude lists and
                            // updateJsonTaximeterValues can find it with findViewById. A
                            // non-numeric id throws here, before the lists are appended, so that
                            // row is left out.
                            checkBoxSurchargeId.setId(Integer.valueOf(tagId));
                            textViewSurchargeName.setText(tagName);
                            editTextSurchargeId.setText(tagId);
                            editTextSurchargePrice.setText(String.valueOf(tagPrice));
                            listSurchargeEditTextId.add(editTextSurchargeId);
                            listSurchargeOperation.add(tagOperation);
                            listSurchargeEditTextPrice.add(editTextSurchargePrice);
                            listSurchargeExcludeJsonArray.add(exclude);
                            listSurchargeCheckbox.add(checkBoxSurchargeId);
                            linearLayoutSurchargeList.addView(surchargeView);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tagsJsonArray = new JSONArray();
        // Wires each row. The price is read back from the text the first loop wrote with
        // String.valueOf, then captured in final locals with the row's exclude list and operation
        // for the listener.
        for(int i = 0; i < listSurchargeEditTextId.size(); i++) {
            EditText editTextSurchargePrice = listSurchargeEditTextPrice.get(i);
            final CheckBox checkBoxSurchargeId = listSurchargeCheckbox.get(i);
            int id=checkBoxSurchargeId.getId();
            String priceString = editTextSurchargePrice.getText().toString();
            double price = 0;
            if (Utils.isNumeric(priceString)) {
                price = Double.valueOf(priceString);
            } else {
                try {
                    JSONObject pricingObject = new JSONObject(priceString);
                    price = makeOperationJSON(pricingObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            final JSONArray excludeArray = listSurchargeExcludeJsonArray.get(i);
            final double finalPrice = price;
            final String surchargeOperation = listSurchargeOperation.get(i);
            checkBoxSurchargeId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On check, the excluded rows' checkboxes are disabled so they cannot be
                    // toggled, then the operation is applied. Disabling does not uncheck a box, so
                    // an excluded row that was already checked keeps its amount in the total.
                    if (((CheckBox) v).isChecked()) {
                        if (excludeArray != null) {
                            for (int index = 0; index < excludeArray.length(); index++) {
                                try {
                                    if(excludeArray!=null) {
                                        int excludeId = excludeArray.getInt(index);
                                        CheckBox ck = (CheckBox) findViewById(excludeId);
                                        if(ck!=null){
                                            ck.setEnabled(false);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Example: from a total of 10000, checking a plus row of 2000 gives 12000
                        // and a surcharge of 2000; then a subtract row of 1000 gives 11000 and a
                        // discount of 1000. An unknown operation name changes nothing but still
                        // refreshes the display.
                        if(TextUtils.equals(surchargeOperation,"replace")) {
                            mTotalCostTemp=mTotalCost;
                            mTotalCost = finalPrice;
                        } else if(TextUtils.equals(surchargeOperation,"plus")) {
                            mTotalCost = mTotalCost + finalPrice;
                            mTotalSurcharge = mTotalSurcharge+finalPrice;
                        } else if(TextUtils.equals(surchargeOperation,"subtract")) {
                            mTotalCost = mTotalCost - finalPrice;
                            mTotalDiscount = mTotalDiscount+finalPrice;
                        } else if(TextUtils.equals(surchargeOperation,"hour")) {
                            // hour works like replace: it saves the total and shows the row price
                            // as the new total, and it also shows a toast message.
                            mTotalCostTemp=mTotalCost;
                            mTotalCost = finalPrice;
                            Toast.makeText(getApplicationContext(), getString(R.string.txt_finish_taxi_service_surcharge_time_message), Toast.LENGTH_LONG).show();
                        }

                        updateTotal(mTotalCost);
                    } else {
                        // On uncheck, the excluded checkboxes are enabled again and the operation
                        // is reversed. Unchecking the plus row in the example above gives 9000 and
                        // a surcharge of 0.
                        if (excludeArray != null) {
                            for (int index = 0; index < excludeArray.length(); index++) {
                                try {
                                    int excludeId = excludeArray.getInt(index);
                                    CheckBox ck = (CheckBox) findViewById(excludeId);
                                    if (ck != null) {
                                        ck.setEnabled(true);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // replace and hour restore the single shared mTotalCostTemp, not a value
                        // saved for this row.
                        if (TextUtils.equals(surchargeOperation, "replace")) {
                            mTotalCost = mTotalCostTemp;
                        } else if (TextUtils.equals(surchargeOperation, "plus")) {
                            mTotalCost = mTotalCost - finalPrice;
                            mTotalSurcharge = mTotalSurcharge-finalPrice;
                        } else if (TextUtils.equals(surchargeOperation, "subtract")) {
                            mTotalCost = mTotalCost + finalPrice;
                            mTotalDiscount = mTotalDiscount-finalPrice;
                        }

                        if (TextUtils.equals(surchargeOperation, "hour")) {
                            mTotalCost = mTotalCostTemp;
                        }

                        updateTotal(mTotalCost);
                    }
                }
            });
        }

        // Surcharge hours and elapsed trip time (in milliseconds).

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        dateFormat.format(date);

        String hourSurchargeStartArray[] = null;
        String hourStartSurcharge = "";
        try {
            // Keeps only the part before the first colon of the configured surcharge time, so
            // "22:00" gives "22". A null setting throws NullPointerException, which is caught and
            // leaves an empty string.
            hourSurchargeStartArray = mHourStartSurcharge.split(":");
            hourStartSurcharge = hourSurchargeStartArray[0];
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        String hourSurchargeEndArray[] = null;
        String hourEndSurcharge = "";
        try{
            hourSurchargeEndArray = mHourEndSurcharge.split(":");
            hourEndSurcharge = hourSurchargeEndArray[0];
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        String dateTimeStartServiceArray[] = null;
        String dateStartService = "";
        try{
            // Takes the time token after the space in the pickup text, then its hour, so a value
            // ending in 14:05:00 gives 14. With no space, the caught index exception leaves an
            // empty string, and Integer.valueOf later rejects it.
            dateTimeStartServiceArray=mServiceStartDate.split(" ");
            dateStartService = dateTimeStartServiceArray[1];

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        String startServiceHourArray[]=dateStartService.split(":");
        String startServiceHour = startServiceHourArray[0];

        SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting now and parsing it back drops the milliseconds, so currentMillis is reset to
        // whole seconds. Row prices were already computed with the earlier value; only formulas
        // evaluated later, in updateJsonTaximeterValues, see this one.
        String dateStringWithTime = DateTimeFormat.format(date);
        try {
            currentDate = DateTimeFormat.parse(dateStringWithTime);
            currentMillis = currentDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            serviceStartMillis = DateTimeFormat.parse(mServiceStartDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String dateStringTimeArray[] = null;
        String hourString = "";
        try{
            // Hour of the current time, taken from the formatted string in the same way.
            dateStringTimeArray = dateStringWithTime.split(" ");
            hourString = dateStringTimeArray[1];
            String[] hourFull = hourString.split(":");
            hourString = hourFull[0];
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Integer startHour = 0;
        Integer startSurchargeHour = 0;
        Integer endSurchargeHour = 0;
        // All three values are parsed in one block, so a failure on an earlier value also leaves
        // the later ones at 0.
        try {
            // Hours that are not configured, or a trip not yet picked up, leave 0.
            startHour = Integer.valueOf(startServiceHour);
            startSurchargeHour = Integer.valueOf(hourStartSurcharge);
            endSurchargeHour = Integer.valueOf(hourEndSurcharge);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Example: a surcharge window from 22 to 6 gives (24-22)+6+24 = 32.
        Integer nightHours = (24-startSurchargeHour) +(endSurchargeHour)+24;

        // Example: a pickup at hour 3 with the 22 to 6 window satisfies 3 <= 6, so startHour
        // becomes 3+22 = 25.
        if (startHour <= endSurchargeHour){
            startHour = startHour + startSurchargeHour;
        }

        // Shows the starting total, which has already been raised to the minimum.
        updateTotal(mTotalCost);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Digital.otf" );
        mTextCost.setTypeface(font);

        // Only logs the finish acknowledgement; it reads the service state from the extras, but
        // nothing else changes.
        mMyReceiver = new MyBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK)){
                    Bundle b = intent.getExtras();
                    int serviceState = b.getInt(AppSettings.KEY_SERVICE_STATE);
                    Log.e("FINISH TAXI SERVICE ACK", "YES");
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK);
        // Passing a permission limits delivery to senders that hold it; onDestroy unregisters this
        // receiver.
        registerReceiver(mMyReceiver, filter, AppSettings.BROADCAST_PERMISSION, null);

        mButtonContinue.setOnClickListener(new FinishServiceClickListener());
        mButtonCancel.setOnClickListener(new CancelFinishServiceClickListener());
    }

    /**
     * Set by the connection callbacks and checked in onDestroy, so unbindService is called only
     * while bound.
     */
    boolean serviceBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to SocketService: cast the IBinder and get the service instance
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            mSocketService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    @Override
    protected void onDestroy() {
        if(serviceBound){
            unbindService(mConnection);
            serviceBound = false;
        }
        unregisterReceiver(mMyReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports to MyApplication that this activity is paused; onResume reports the resume.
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
        Intent intent = new Intent(this, SocketService.class);
        // Flag 0 leaves out BIND_AUTO_CREATE, so this binding does not create SocketService;
        // onServiceConnected runs only once the service exists.
        bindService(intent, mConnection, 0);
    }

    /**
     * Formats with the default locale and exactly two decimals, so 12345.5 shows as 12,345.50 in
     * an English locale. Only the display changes; callers update mTotalCost themselves.
     */
    public void updateTotal(double total) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        String number = format.format(total);
        mTextCost.setText(number);
    }

    private void requestVoucherInformation(){
        // The dialog shows the current total, formatted by Utils.double2Currency.
        String tripCostString = String.valueOf(mTotalCost);
        final View view = View.inflate(this, R.layout.dialog_taxi_service_voucher_information, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ExtrasActivity.this, R.style.AlertDialogDateTimeCustom));
        final AlertDialog dialog = builder.create();

        TextView textInfoTitle= (TextView) view.findViewById(R.id.voucher_value_measure);
        TextView textInfoText= (TextView) view.findViewById(R.id.voucher_value);
        textInfoTitle.setText("Cost: $");
        double doubleTripAmount = Double.valueOf(tripCostString).doubleValue();
        String strValue =  Utils.double2Currency(doubleTripAmount);

        textInfoText.setText(strValue);

        final View buttonConfirmVoucher = view.findViewById(R.id.btn_enter_voucher);
        buttonConfirmVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText voucherEditText = (EditText) view.findViewById(R.id.voucher);
                EditText voucherCompanyEditText = (EditText) view.findViewById(R.id.voucher_company);
                EditText voucherPasswordEditText = (EditText) view.findViewById(R.id.voucher_password);

                String voucherCode = voucherEditText.getText().toString();
                String voucherCompany = voucherCompanyEditText.getText().toString();
                String voucherPassword = voucherPasswordEditText.getText().toString();

                boolean hasError = false;
                View errorView = null;

                // The password needs at least two characters after trimming. Only the password
                // field decides whether the voucher is accepted.
                if(TextUtils.isEmpty(voucherPassword.trim())||(voucherPassword.trim().length()<2)){
                    voucherPasswordEditText.setError(getString(R.string.taxi_service_error_voucher_password));
                    hasError=true;
                    errorView = voucherPasswordEditText;
                }
                // Compared after upper-casing both sides, so abc matches ABC. When both checks
                // fail, this message replaces the length error.
                if (!TextUtils.equals(voucherPassword.toUpperCase(), Controller.getVoucherPassword().toUpperCase())){
                    hasError=true;
                    errorView = voucherPasswordEditText;
                    voucherPasswordEditText.setError(getString(R.string.taxi_service_error_wrong_voucher_password));
                }
                if(hasError){
                    errorView.requestFocus();
                }else{
                    // Same storing steps as the Continue button's non-voucher path, run only after
                    // the password passes. That button has already rebuilt liquidationJson.
                    Controller.setJsonObjectLiquidation(liquidationJson.toString());
                    Controller.setTripSurcharge(mTotalSurcharge);
                    Controller.setTripDiscount(mTotalDiscount);
                    Controller.setTripCost(mTotalCost);
                    Intent intent = getIntent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        final View buttonCancelVoucher = view.findViewById(R.id.btn_cancel);
        buttonCancelVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the activity stays open with its current total.
                dialog.dismiss();
            }
        });

        dialog.setView(view);
        dialog.show();

    }

    /**
     * Rebuilds liquidationJson and appliedSurcharges from scratch on each call. It re-reads the
     * stored configuration and copies only checked entries with a non-zero price. Each entry is
     * paired with the checkbox that carries its id as view id.
     */
    private void updateJsonTaximeterValues(){
        liquidationJson = new JSONObject();
        appliedSurcharges = new JSONArray();
        String surchargesAndDiscount = Controller.getTaximeterSurchargesAndDiscount();
        JSONArray tagsArray=null;
        try {
            tagsArray = new JSONArray(surchargesAndDiscount);
            if(tagsArray!=null) {
                for (int c = 0; c < tagsArray.length(); c++) {
                    try {
                        JSONObject tagObject = tagsArray.getJSONObject(c);
                        String tagPriceString = tagObject.getString("price");
                        double tagPrice = 0.0;
                        // Formula prices are evaluated again here, with the currentMillis reset in
                        // onCreate, so a time-based price can differ from the one shown in its row
                        // and already added to the total.
                        if(Utils.isNumeric(tagPriceString)){
                            tagPrice = Double.valueOf(tagPriceString);
                        }else{
                            try {
                                tagPrice = makeOperationJSON(new JSONObject(tagPriceString));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                tagPrice = 0.0;
                            }
                        }
                        // Configured entries that have no row get null from findViewById and are
                        // skipped.
                        CheckBox checkBox = (CheckBox) findViewById(Integer.valueOf(tagObject.getString("id")));
                        // Each kept entry has its price string or formula replaced by the computed
                        // number before it is added.
                        if(tagPrice!=0.0 && checkBox!=null && checkBox.isChecked()){
                            tagObject.remove("price");
                            tagObject.put("price", tagPrice);
                            appliedSurcharges.put(tagObject);

                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // tripCost is the current total; distance, time and units are always written as 0.
            liquidationJson.put("tripCost", mTotalCost);
            liquidationJson.put("distance", 0);
            liquidationJson.put("time", 0);
            liquidationJson.put("units", 0);
            liquidationJson.put("surchargesAndDiscount", appliedSurcharges);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Arithmetic operators combine operand1 and operand2. Comparison operators test operand1
     * against operand2 and return operand3 when true, otherwise operand4; for example, > with 30,
     * 20, 5, 0 returns 5. Division by zero and any unknown operator return 0.
     */
    double applyOperation(double operand1, double operand2, double operand3, double operand4, String operation){
        double result = 0.0;
        if (TextUtils.equals(operation, "+")){
            result = operand1+operand2;
        } else if(TextUtils.equals(operation, "-")){
            result = operand1-operand2;
        }else if(TextUtils.equals(operation, "*")){
            result = operand1*operand2;
        }else if(TextUtils.equals(operation, "/")){
            if (operand2 != 0.0){
                result = operand1/operand2;
            }
        }else if(TextUtils.equals(operation, ">")){
            if(operand1>operand2){
                result = operand3;
            }else{
                result = operand4;
            }
        }else if(TextUtils.equals(operation, ">=")){
            if(operand1>=operand2){
                result = operand3;
            }else{
                result = operand4;
            }
        }else if(TextUtils.equals(operation, "<")){
            if(operand1<operand2){
                result = operand3;
            }else{
                result = operand4;
            }
        }else if(TextUtils.equals(operation, "<=")){
            if(operand1<=operand2){
                result = operand3;
            }else{
                result = operand4;
            }
        }else if(TextUtils.equals(operation, "==")){
            if(operand1==operand2){
                result = operand3;
            }else{
                result = operand4;
            }
        }else if(TextUtils.equals(operation, "!=")){
            if(operand1==operand2){
                result = operand4;
            }else{
                result = operand3;
            }
        }

        Log.e("Operation", String.valueOf(operand1) + " " + operation + " " + String.valueOf(operand2) + " = " + String.valueOf(result));
        return result;
    }

    /**
     * Maps a formula operand to a number: precio_minimo and costo_fraccion_tiempo read fields, the
     * four time names use the elapsed trip time, and numeric text is parsed. Anything else gives
     * 0.
     */
    double resolveOperand (String operand){
        double result = 0.0;
        if(TextUtils.equals(operand, "precio_minimo")){
            result = mMinimumCost;
        }else if(TextUtils.equals(operand, "costo_fraccion_tiempo")){
            result = mSurchargeByHour;
        }else if(TextUtils.equals(operand, "hours")){
            // Integer division truncates: 5,400,000 ms elapsed gives 1 for hours and 90 for
            // minutes.
            long hoursTravelled = (currentMillis - serviceStartMillis)/1000/60/60;
            result = hoursTravelled;
        }else if(TextUtils.equals(operand, "minutes")){
            long minutesTravelled = (currentMillis - serviceStartMillis)/1000/60;
            result = minutesTravelled;
        }else if(TextUtils.equals(operand, "seconds")){
            long secondsTravelled = (currentMillis - serviceStartMillis)/1000;
            result = secondsTravelled;
        }else if(TextUtils.equals(operand, "milliseconds")){
            long millisecondsTravelled = (currentMillis - serviceStartMillis);
            result = millisecondsTravelled;
        }else if (Utils.isNumeric(operand)){
            try {
                result = Double.parseDouble(operand);
            }catch (Exception e){
            }
        }
        return result;
    }

    /**
     * Dialog that replaces the total with a typed fare; the surcharge and discount sums stay as
     * they were.
     */
    public void enterTariffValue(){
        final View tariffSet;
        final EditText tariffEditText;
        final View view = View.inflate(this, R.layout.dialog_tariff_information, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ExtrasActivity.this, R.style.AlertDialogDateTimeCustom));
        final AlertDialog dialog = builder.create();

        tariffEditText = (EditText) view.findViewById(R.id.tariff);
        tariffSet = view.findViewById(R.id.tariff_set);
        tariffSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Double newTariffDouble = 0.0;
                boolean cancel = false;
                View focusView = null;
                try{
                    // Text that does not parse leaves 0. The check below rejects it like any
                    // non-positive value and keeps the dialog open with focus on the field.
                    newTariffDouble = Double.valueOf(tariffEditText.getText().toString());
                }catch (Exception e){

                }
                if (newTariffDouble <= 0.0) {
                    cancel = true;
                    focusView = tariffEditText;
                }
                if(cancel){
                    focusView.requestFocus();
                }else{
                    // Saves the previous total into the shared slot that unchecking a replace or
                    // hour row restores.
                    mTotalCostTemp = mTotalCost;
                    mTotalCost = newTariffDouble;
                    updateTotal(mTotalCost);
                    dialog.dismiss();
                }
            }
        });

        dialog.setView(view);
        dialog.show();

    }

    /**
     * Evaluates a pricing formula object recursively. The keys operacion, funcion and decimales
     * are optional. Each of numero1 to numero4 is either a nested formula, evaluated first, or a
     * string passed to resolveOperand; a missing operand counts as 0.
     */
    public double makeOperationJSON(JSONObject pricingObject){

        String operationString = "";
        try {
            operationString = pricingObject.getString("operacion");
        } catch (Exception e) {

        }

        String mathFunctionString = "";
        try {
            mathFunctionString = pricingObject.getString("funcion");
        } catch (Exception e) {

        }

        int mathFunctionDecimals = 0;
        try {
            mathFunctionDecimals = pricingObject.getInt("decimales");
        } catch (Exception e) {

        }

        double operand1 = 0.0;
        String operand1String = "0";
        try {
            // getJSONObject throws when the value is not an object, which sends plain strings and
            // numbers to the fallback below.
            operand1 = makeOperationJSON(pricingObject.getJSONObject("numero1"));
        } catch (Exception e) {
            try {
                operand1String = pricingObject.getString("numero1");
            } catch (JSONException ex) {

            }
            operand1 = resolveOperand(operand1String);

        }

        double operand2 = 0.0;
        String operand2String = "0";
        try {
            operand2 = makeOperationJSON(pricingObject.getJSONObject("numero2"));
        } catch (Exception e) {
            try {
                operand2String = pricingObject.getString("numero2");
            } catch (JSONException ex) {

            }
            operand2 = resolveOperand(operand2String);
        }

        double operand3 = 0.0;
        String operand3String = "0";
        try {
            operand3 = makeOperationJSON(pricingObject.getJSONObject("numero3"));
        } catch (Exception e) {
            try {
                operand3String = pricingObject.getString("numero3");
            } catch (JSONException ex) {

            }
            operand3 = resolveOperand(operand3String);
        }

        double operand4 = 0.0;
        String operand4String = "0";
        try {
            operand4 = makeOperationJSON(pricingObject.getJSONObject("numero4"));
        } catch (Exception e) {
            try {
                operand4String = pricingObject.getString("numero4");
            } catch (JSONException ex) {

            }
            operand4 = resolveOperand(operand4String);
        }

        // Example: {operacion:"*", numero1:"minutes", numero2:"150"} after 37 minutes of trip
        // gives 37*150 = 5550.
        double processedValue = applyOperation(operand1, operand2, operand3, operand4, operationString);

        // round passes the value and the decimales count to Utils.round; any other funcion value
        // returns the raw result.
        if(TextUtils.equals(mathFunctionString, "round")){
            return Utils.round(processedValue, mathFunctionDecimals);
        }else if(TextUtils.equals(mathFunctionString, "floor")){
            // floor casts to int, which truncates toward zero: 2.7 gives 2 and -2.7 gives -2. The
            // result comes back as a double.
            return (int)processedValue;
        }else{
            return processedValue;
        }
    }


    class FinishServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);

            updateJsonTaximeterValues();

            // A total of 0 or below does nothing: no result is set and no message is shown. Large
            // discounts can bring the total there.
            if(mTotalCost>0){
                // payment mode 2: voucher
                if(Controller.getServicePaymentModeCode() == 2){
                    requestVoucherInformation();
                }else {
                    // Stores the liquidation JSON, surcharge, discount and cost through
                    // Controller, then returns the launching intent with RESULT_OK.
                    Controller.setJsonObjectLiquidation(liquidationJson.toString());
                    Controller.setTripSurcharge(mTotalSurcharge);
                    Controller.setTripDiscount(mTotalDiscount);
                    Controller.setTripCost(mTotalCost);
                    Intent intent = getIntent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    class CancelFinishServiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            // Finishes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            finish();
        }
    }


}
