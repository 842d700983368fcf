/*
 * Collects a new driver's details, checks them locally and posts them to the web service.
 * attemptSignUp runs isBlank on each field from the plate up to the name, adds a minimum length
 * for the password, and stops with the focus on the topmost failing field. When every check
 * passes, it swaps the form for the progress view and posts the trimmed values, the password as
 * typed, and device "android". On a JSON object reply, the code decides the outcome: 1 shows a
 * toast and closes the screen, 2 marks the username as taken and shows a dialog, and any other
 * value shows a validation error dialog.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account request of a new driver, opened from the sign-in screen. Every field is required; the
 * form is sent to the web service and, once the account is created, the screen closes back to
 * sign-in.
 */
public class SignUpActivity extends AppCompatActivity {

    // UI references.
    private EditText mNameView;
    private EditText mLastnameView;
    private EditText mIdentificationView;
    private EditText mMobileNumberView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private EditText mVehiclePlateView;
    /**
     * Exactly one of the form and the status view is visible at a time; showProgress switches
     * them.
     */
    private View mSignUpFormView;
    private View mSignUpStatusView;
    private TextView mSignUpStatusMessageView;

    /**
     * Shows the progress UI and hides the sign up form.
     */
    private void showProgress(final boolean show) {
        mSignUpStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignUpFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Dialog with the given message and an accept button; the form stays open behind it.
     */
    private void showResponseDialog(int messageId) {
        // The theme wrapper styles the dialog with AlertDialogCustom; the title and button reuse
        // the signin_ strings.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignUpActivity.this, R.style.AlertDialogCustom)).create();
        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
        dialog.setMessage(getString(messageId));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Set up the action bar.
        Utils.setUpActionBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mNameView = (EditText) findViewById(R.id.editTextName);
        mLastnameView = (EditText) findViewById(R.id.editTextLastname);
        mIdentificationView = (EditText) findViewById(R.id.editTextIdentification);
        mMobileNumberView = (EditText) findViewById(R.id.editTextMobileNumber);
        mUsernameView = (EditText) findViewById(R.id.editTextUsername);
        mPasswordView = (EditText) findViewById(R.id.editTextPassword);
        mVehiclePlateView = (EditText) findViewById(R.id.editTextVehiclePlate);

        mSignUpFormView = findViewById(R.id.sign_up_form);
        mSignUpStatusView = findViewById(R.id.sign_up_status);
        mSignUpStatusMessageView = (TextView) findViewById(R.id.sign_up_status_message);

        findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    /**
     * Marks the field when it is blank. Returns true when it is blank.
     */
    private boolean isBlank(EditText view, int errorId) {
        // Clears any error from the last attempt first, so a field that is now filled shows no
        // message.
        view.setError(null);
        // The check uses trimmed text, so a field of only spaces counts as blank. The error is set
        // on the view itself, so it shows next to that field.
        if (TextUtils.isEmpty(view.getText().toString().trim())) {
            view.setError(getString(errorId));
            return true;
        }
        return false;
    }

    /**
     * Checks the form and sends it. As in the sign-in form, the fields are checked from the last to
     * the first, so the topmost failing field takes the focus.
     */
    public void attemptSignUp() {
        // Holds the last failing field met; since the checks run bottom-up, it ends at the topmost
        // one. For example, with the name filled but the username and plate blank, both get errors
        // and the focus goes to the username.
        View focusView = null;

        if (isBlank(mVehiclePlateView, R.string.sign_up_error_field_required)) {
            focusView = mVehiclePlateView;
        }
        // isBlank runs first and clears any old error, so the length check only ever marks a
        // password that is not blank. Length is measured after trimming: " ab " counts as 2
        // characters and fails, while "abcd" passes.
        if (isBlank(mPasswordView, R.string.error_login_password_required)) {
            focusView = mPasswordView;
        } else if (mPasswordView.getText().toString().trim().length() < 4) {
            // The sign-in form refuses shorter passwords, so such an account could not sign in.
            mPasswordView.setError(getString(R.string.error_login_invalid_password));
            focusView = mPasswordView;
        }
        if (isBlank(mUsernameView, R.string.error_login_email_required)) {
            focusView = mUsernameView;
        }
        if (isBlank(mMobileNumberView, R.string.sign_up_error_field_required)) {
            focusView = mMobileNumberView;
        }
        if (isBlank(mIdentificationView, R.string.sign_up_error_field_required)) {
            focusView = mIdentificationView;
        }
        if (isBlank(mLastnameView, R.string.sign_up_error_field_required)) {
            focusView = mLastnameView;
        }
        if (isBlank(mNameView, R.string.sign_up_error_field_required)) {
            focusView = mNameView;
        }

        // Every field has already been checked, so all errors show at once, while only one field
        // takes the focus.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // Hiding the form keeps the button out of reach while the request runs, so one press sends
        // one request.
        showProgress(true);
        mSignUpStatusMessageView.setText(R.string.sign_up_progress);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("name", mNameView.getText().toString().trim());
        params.add("lastname", mLastnameView.getText().toString().trim());
        params.add("identification", mIdentificationView.getText().toString().trim());
        params.add("mobile_number", mMobileNumberView.getText().toString().trim());
        params.add("username", mUsernameView.getText().toString().trim());
        // Unlike the other fields, the password is sent untrimmed, so spaces at its ends are kept,
        // even though the length check above measured the trimmed value.
        params.add("password", mPasswordView.getText().toString());
        params.add("vehicle_plate", mVehiclePlateView.getText().toString().trim());
        params.add("device", "android");

        // The handler is created on the main thread, so its callbacks run there and can change the
        // views directly.
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/pSignUpDriver", params, new JsonHttpResponseHandler() {

            // Failures only log and give the form back, as in the sign-in screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (responseString != null) {
                    Log.e("errorResponse: ", responseString);
                }
                showProgress(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                showProgress(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                showProgress(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Response: ", response.toString());
                // Restores the form first, so a dialog or field error shown below appears over the
                // filled form and the driver can edit it.
                showProgress(false);

                // A missing or invalid code is treated as code 0.
                int code;
                try {
                    // getInt also accepts a numeric string, so "2" reads as 2. A missing key or a
                    // non-numeric value throws and falls back to 0.
                    code = response.getInt("code");
                } catch (JSONException err) {
                    err.printStackTrace();
                    code = 0;
                }

                // For example, {"code":2} puts the error on the username field, focuses it and
                // repeats the message in a dialog, while {"code":0}, {} or any unknown code gives
                // the validation dialog.
                switch (code) {
                    case 1: // Cuenta creada
                        Toast.makeText(getApplicationContext(), R.string.sign_up_response_created, Toast.LENGTH_LONG).show();
                        // Back to the sign-in screen that opened this one.
                        finish();
                        break;
                    case 2: // El usuario ya está en uso
                        mUsernameView.setError(getString(R.string.sign_up_response_username_used));
                        mUsernameView.requestFocus();
                        showResponseDialog(R.string.sign_up_response_username_used);
                        break;
                    default: // 0: Error de validación
                        showResponseDialog(R.string.signin_alertdialog_response_error_wrong_validation);
                        break;
                }
            }
        });
    }
}
