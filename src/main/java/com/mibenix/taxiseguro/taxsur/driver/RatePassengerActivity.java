/*
 * Collects a star rating for the passenger of a finished service, posts it, and then hands over to
 * the dashboard. onCreate reads the service id, passenger id and passenger type from the intent
 * extras. The send button rounds the bar's value and posts only ratings of at least one star.
 * sendRating swaps the form for the progress view and posts with AsyncHttpClient, and each
 * overridden success and failure callback ends in goToDashboard. Back and the action bar's arrow
 * leave through goToDashboard too, which starts DashboardActivity and finishes this screen.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened when a service ends (the caller finishes itself). The driver rates the passenger from one
 * to five stars and the rating is sent to the web service. Whatever the reply, and also when the
 * driver leaves without rating, the dashboard is opened next.
 */
public class RatePassengerActivity extends AppCompatActivity {

    private Controller Controller;

    /**
     * These identify the service and passenger being rated; only onCreate sets them.
     */
    private int mServiceId;
    private int mPassengerId;
    private String mPassengerType;

    private RatingBar mRatingBar;

    // UI references.
    private View mViewRequestStatus;
    private View mViewRatePassenger;

    /**
     * Shows the progress UI and hides the rating form.
     */
    private void showProgress(final boolean show) {
        mViewRequestStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        mViewRatePassenger.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_passenger);

        // Set up the action bar.
        // The screen that opened this one is already finished, so leaving goes to the dashboard.
        Utils.setUpActionBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDashboard();
            }
        });

        Controller = new Controller(getApplicationContext());

        Bundle extras = getIntent().getExtras();
        // Without extras, the ids stay 0 and the type stays null. With extras, a missing int reads
        // as 0 and a missing type as an empty string.
        if (extras != null) {
            mServiceId = extras.getInt(AppSettings.KEY_SERVICE_ID);
            mPassengerId = extras.getInt(AppSettings.KEY_SERVICE_CLIENT_ID);
            mPassengerType = extras.getString(AppSettings.KEY_SERVICE_CLIENT_TYPE, "");
        }

        mViewRequestStatus = findViewById(R.id.rate_passenger_request_status);
        mViewRatePassenger = findViewById(R.id.rate_passenger_form);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBarPassenger);

        findViewById(R.id.buttonSendRating).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rounds to the nearest whole star, so 3.5 becomes 4 and 0.4 becomes 0. Anything
                // below one star shows a toast asking for a rating and sends nothing.
                int rating = Math.round(mRatingBar.getRating());
                if (rating < 1) {
                    Toast.makeText(getApplicationContext(), R.string.rate_passenger_select_rating, Toast.LENGTH_LONG).show();
                } else {
                    sendRating(rating);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is routed the same way as the action bar's arrow.
        goToDashboard();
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

    private void goToDashboard() {
        // Starts the dashboard before finishing, so a screen stays open; each way out of this
        // activity goes through here.
        Intent intent = new Intent(RatePassengerActivity.this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    private void sendRating(int rating) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Each value is sent as a string; the ids come from Controller and from the extras read in
        // onCreate.
        params.add("user_id", String.valueOf(Controller.getUserId()));
        params.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
        params.add("driver_id", String.valueOf(Controller.getUserId()));
        params.add("service_id", String.valueOf(mServiceId));
        params.add("passenger_id", String.valueOf(mPassengerId));
        params.add("passenger_type", mPassengerType);
        params.add("rating", String.valueOf(rating));

        // Hiding the form before posting keeps the send button out of reach, so the rating is not
        // posted twice while the request runs.
        showProgress(true);

        // The rating is sent once; a failure is only logged and the driver goes on to the
        // dashboard all the same.
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/pRatePassenger", params, new JsonHttpResponseHandler() {

            // Each failure overload logs whatever body it received, if any, and still leaves for
            // the dashboard, so a network or server error never keeps the driver here.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (responseString != null) {
                    Log.e("errorResponse: ", responseString);
                }
                goToDashboard();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                goToDashboard();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                goToDashboard();
            }

            // A JSON array reply also ends on the dashboard, without being read.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                goToDashboard();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The reply body is only logged; nothing in it changes where the driver goes.
                Log.e("Response: ", response.toString());
                goToDashboard();
            }
        });
    }
}
