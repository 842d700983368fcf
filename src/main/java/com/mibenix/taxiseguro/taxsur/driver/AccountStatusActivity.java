/*
 * Shows the driver's account summary. On creation it shows the stored driver name, then posts the
 * user and vehicle ids to the account-status endpoint. While that request runs, a progress view
 * replaces the form. A reply with code 1 fills the rating, balances, recharge and transaction
 * details and the account status line from its data.bankAccount object. Every failure callback
 * only logs the error body and brings the form back, and the pause and resume hooks report to
 * MyApplication.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatusActivity extends AppCompatActivity {

    /**
     * Session accessor created in onCreate from the application context; it supplies the driver
     * name and the user and vehicle ids sent with the request.
     */
    private Controller Controller;

    private TextView mTextViewDriverFullName;
    private RatingBar mRatingBar;
    private TextView mTextViewAccountInformation;

    private TextView mTextViewLastRechargeDate;
    private TextView mTextViewLastRecharge;
    private TextView mTextViewServiceBalance;

    private TextView mTextViewCounterTaxiServiceAccepted;

    private TextView mTextViewLastTransactionDate;
    private TextView mTextViewLastTransaction;
    private TextView mTextViewLastTransactionType;
    private TextView mTextViewAccountBalance;

    private ImageView mButtonBack;

    // UI references.
    private View mViewRequestStatus;
    /**
     * showProgress always sets this view and mViewRequestStatus to opposite states, so exactly one
     * of them is visible.
     */
    private View mViewAccountStatus;

    /**
     * Shows the progress UI and hides the account status form.
     */
    private void showProgress(final boolean show) {
        // With show true the progress view becomes VISIBLE and the form GONE, and false reverses
        // both; GONE also frees the hidden view's layout space.
        mViewRequestStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        mViewAccountStatus.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_status);

        // Set up the action bar.
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL
        );
        // DISPLAY_SHOW_CUSTOM alone replaces the title and other display options with the inflated
        // action_bar view, whose back image is made visible and closes this screen.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBarView);

        mButtonBack = (ImageView) actionBarView.findViewById(R.id.imageViewBack);
        mButtonBack.setVisibility(View.VISIBLE);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must be created before the name is shown and the request parameters are built, since
        // both read values from it.
        Controller = new Controller(getApplicationContext());

        // Set up the account status form.
        mViewRequestStatus = findViewById(R.id.account_status_request_status);
        mViewAccountStatus = findViewById(R.id.account_status_form);

        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mTextViewDriverFullName = (TextView) findViewById(R.id.textViewDriverName);
        mTextViewAccountInformation = (TextView) findViewById(R.id.textViewAccountInformation);

        mTextViewLastRechargeDate = (TextView) findViewById(R.id.textViewLastRechargeDate);
        mTextViewLastRecharge = (TextView) findViewById(R.id.textViewLastRecharge);
        mTextViewServiceBalance = (TextView) findViewById(R.id.textViewBalanceService);

        mTextViewCounterTaxiServiceAccepted = (TextView) findViewById(R.id.textViewCounterTaxiServiceAccepted);

        mTextViewLastTransactionDate = (TextView) findViewById(R.id.textViewLastTransactionDate);
        mTextViewLastTransaction = (TextView) findViewById(R.id.textViewLastTransaction);
        mTextViewLastTransactionType = (TextView) findViewById(R.id.textViewLastTransactionType);
        mTextViewAccountBalance = (TextView) findViewById(R.id.textViewBalanceAccount);

        mTextViewDriverFullName.setText(Controller.getDriverFullName());
        // Tints the rating bar's progress drawable yellow, so the filled stars show in that
        // colour.
        DrawableCompat.setTint(mRatingBar.getProgressDrawable(), Color.YELLOW);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Both ids are sent as decimal strings, and the "device" field marks the request as coming
        // from the Android client.
        params.add("user_id", Integer.toString(Controller.getUserId()));
        params.add("vehicle_id", Integer.toString(Controller.getVehicleId()));
        params.add("device", "android");

        // The progress view stays up until one of the callbacks below calls showProgress(false).
        showProgress(true);

        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/rBankAccountStatus", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Logs the whole response body at error level under the tag "Response: ".
                Log.e("Response: ", response.toString());

                // Progress is hidden before parsing, so the form appears even when code is not 1
                // or parsing stops early; untouched fields keep their layout defaults.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });

                try {
                    // message, operation and lang are read but only code decides what happens;
                    // getString throws JSONException if any of these keys is missing, which skips
                    // every field update.
                    Integer code = response.getInt("code");
                    String message = response.getString("message");
                    String operation = response.getString("operation");
                    String lang = response.getString("lang");

                    if (code == 1) {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject bankAccount = data.getJSONObject("bankAccount");

                        // The rating arrives as a string and is parsed with Float.valueOf; for
                        // example, "4.5" shows four and a half stars.
                        mRatingBar.setRating(Float.valueOf(bankAccount.getString("rating")));
                        // Amounts are formatted by Utils.double2Currency and prefixed with "$".
                        mTextViewServiceBalance.setText("$" + Utils.double2Currency(bankAccount.getDouble("balanceService")));
                        mTextViewLastRecharge.setText("$" + Utils.double2Currency(bankAccount.getDouble("lastRecharge")));

                        String lastRechargeDateString = bankAccount.getString("lastRechargeDate");

                        // A blank or whitespace-only date shows as "-"; any other value is
                        // converted by Utils.stringDate2HumanDateString with argument 1 and
                        // upper-cased.
                        if (lastRechargeDateString.trim().length() > 0) {

                            lastRechargeDateString = Utils.stringDate2HumanDateString(lastRechargeDateString, 1).toUpperCase();

                        } else {
                            lastRechargeDateString = "-";
                        }

                        mTextViewLastRechargeDate.setText(lastRechargeDateString);
                        // The accepted-services counter is shown exactly as the server sends it.
                        mTextViewCounterTaxiServiceAccepted.setText(bankAccount.getString("counterTaxiServiceAccepted"));
                        mTextViewAccountBalance.setText("$" + Utils.double2Currency(bankAccount.getDouble("balanceAccount")));

                        String lastTransactionDateString = bankAccount.getString("lastTransactionDate");

                        if (lastTransactionDateString.trim().length() > 0) {

                            lastTransactionDateString = Utils.stringDate2HumanDateString(lastTransactionDateString, 1).toUpperCase();

                        } else {
                            lastTransactionDateString = "-";
                        }

                        mTextViewLastTransactionDate.setText(lastTransactionDateString);

                        int lastTransactionCode = bankAccount.getInt("lastTransactionTypeCode");
                        String lastTransactionTypeText;
                        String lastTransactionPrefix = "$";

                        // Codes 2 and 3 are payments and get a "- $" prefix; code 1 and any
                        // unknown code show the income-voucher text with a plain "$". For example,
                        // code 3 with amount 50 shows "- $" followed by the formatted 50.
                        switch (lastTransactionCode) {
                            case 1:
                                lastTransactionTypeText = getString(R.string.txt_transaction_income_voucher);
                                break;
                            case 2:
                                lastTransactionTypeText = getString(R.string.txt_transaction_payment_gas);
                                lastTransactionPrefix = "- $";
                                break;
                            case 3:
                                lastTransactionTypeText = getString(R.string.txt_transaction_payment_other);
                                lastTransactionPrefix = "- $";
                                break;
                            default:
                                lastTransactionTypeText = getString(R.string.txt_transaction_income_voucher);
                                break;
                        }

                        mTextViewLastTransaction.setText(lastTransactionPrefix + Utils.double2Currency(bankAccount.getDouble("lastTransaction")));
                        mTextViewLastTransactionType.setText(lastTransactionTypeText);

                        String accountStatusText = getString(R.string.txt_account_status_active);

                        // Only the exact lowercase status "inactiva" selects the inactive text;
                        // any other value counts as active.
                        if (bankAccount.getString("status").equals("inactiva")) {
                            accountStatusText = getString(R.string.txt_account_status_inactive);
                        }

                        // The account line joins the status text, the "since" text and createdAt
                        // (converted with argument 0 and upper-cased) with single spaces.
                        mTextViewAccountInformation.setText(accountStatusText + " " +
                                getString(R.string.txt_account_since) + " " +
                                Utils.stringDate2HumanDateString(bankAccount.getString("createdAt"), 0).toUpperCase()
                        );

                    }

                } catch (JSONException e) {
                    // A missing key or wrong type stops filling at that field; fields set before
                    // the exception keep their new values.
                    e.printStackTrace();
                }
            }

            // The three onFailure overloads cover JSON array, JSON object and plain-text error
            // bodies. Each one calls the superclass, logs the body when there is one and hides the
            // progress view, so the form shows its layout defaults.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (responseString != null) {
                    Log.e("errorResponse: ", responseString);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }

        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reports the pause to MyApplication's static hook; onResume makes the matching
        // activityResumed call.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApplication.activityResumed();
    }
}
