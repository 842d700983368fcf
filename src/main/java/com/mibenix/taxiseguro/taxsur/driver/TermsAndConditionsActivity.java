/*
 * Shows the terms and conditions as HTML and sends the driver's agree or disagree choice to the
 * server. The two button handlers set termsAccepted and then call notifyChoice, which reads that
 * flag to build a POST request. When the server answers with a JSON body, the activity closes with
 * RESULT_OK if its "code" is 1 and RESULT_CANCELED for any other code. On a failed request, or a
 * reply without a readable code, the error is only logged and the screen stays open, so the driver
 * can tap again. The back button does nothing here, so the driver can only leave through a server
 * reply.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsAndConditionsActivity extends AppCompatActivity {

    // A reference to the Controller class instance.
    private Controller Controller;

    // A flag to check if the user accepted the terms and conditions or not.
    private Boolean termsAccepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // The screen will be always on during the activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The title layout is inflated without a parent, which is why the lint warning is
        // suppressed; its size comes from the action bar when it is set as the custom view.
        @SuppressLint("InflateParams") View viewTitle = inflater.inflate(R.layout.action_bar, null);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        // DISPLAY_SHOW_CUSTOM is the only display option set, so the default title is not shown
        // and only the custom view inflated above appears.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(viewTitle);

        // The instance of the Controller() class is initialized.
        Controller = new Controller(getApplicationContext());

        // Sets the terms and conditions text.
        TextView textViewTermsAndConditions = (TextView) findViewById(R.id.textViewTermsAndConditions);
        // Html.fromHtml turns the markup inside the string resource into styled text, so the
        // resource must hold HTML rather than plain text.
        textViewTermsAndConditions.setText(Html.fromHtml(getString(R.string.terms_and_conditions_text)));

        // Listens the "agree" button click event.
        View buttonAgree = findViewById(R.id.buttonAgree);
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag has to be set before notifyChoice runs, because notifyChoice reads it
                // to choose the value it sends.
                termsAccepted = true;
                notifyChoice();
            }
        });

        // Listens the "disagree" button click event.
        View buttonDisagree = findViewById(R.id.buttonDisagree);
        buttonDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAccepted = false;
                notifyChoice();
            }
        });
    }

    // Back press is disabled in this activity.
    @Override
    public void onBackPressed() {
    }

    // The user's choice is notified to the web service.
    private void notifyChoice() {
        int agree;
        // The server gets 1 for agree and 2 for disagree; for example, tapping disagree sends
        // accept=2.
        agree = termsAccepted ? 1 : 2;

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(Controller.getUserId()));
        params.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
        // driver_id carries the same value as user_id.
        params.add("driver_id", String.valueOf(Controller.getUserId()));
        params.add("accept", String.valueOf(agree));

        // The request runs asynchronously, so onCreate's listeners return at once and the result
        // arrives in one of the callbacks below.
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/pAcceptTermsAndConditions", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int status, Header[] headers, String errorResponse, Throwable throwable) {
                // There are three onFailure overloads, one for each form the error body can take:
                // plain text, a JSON array or a JSON object. Each only logs the body when there is
                // one and leaves the activity open.
                super.onFailure(status, headers, errorResponse, throwable);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(status, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(status, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                Log.e("Response: ", response.toString());
                Intent returnIntent;
                try {
                    // The result depends only on the server's code, not on the choice that was
                    // sent. For example, a disagree that the server records with code 1 still
                    // closes with RESULT_OK. If "code" is missing or not an int, getInt throws,
                    // the exception is only printed, and the activity does not finish.
                    if (response.getInt("code") == 1) {
                        returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        returnIntent = new Intent();
                        setResult(RESULT_CANCELED, returnIntent);
                        finish();
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }
}
