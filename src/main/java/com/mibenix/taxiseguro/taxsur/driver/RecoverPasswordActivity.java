/*
 * Asks the web service to start a password recovery for a username. attemptRecoverPassword checks
 * that the trimmed username is not empty, swaps the form for the progress view with its message,
 * and posts the username with device "android". On a JSON object reply, the code decides the
 * outcome: 1 shows a toast and closes the screen, 3 reports an unknown user, and any other value
 * reports a validation error. Both of those errors appear in a dialog over the form. Pause and
 * resume are reported to MyApplication.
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
 * Opened from the sign-in screen. Sends the username to the web service, which sends the driver
 * the instructions to recover the password.
 */
public class RecoverPasswordActivity extends AppCompatActivity {

    // UI references.
    private EditText mUsernameView;
    private View mRecoverFormView;
    private View mRecoverStatusView;
    private TextView mRecoverStatusMessageView;

    /**
     * Shows the progress UI and hides the form.
     */
    private void showProgress(final boolean show) {
        // The two views are always opposite: exactly one of the form and the status view is
        // visible.
        mRecoverStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mRecoverFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Dialog with the given message and an accept button; the form stays open behind it.
     */
    private void showResponseDialog(int messageId) {
        // The theme wrapper styles the dialog with AlertDialogCustom; the title and button reuse
        // the signin_ strings.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(RecoverPasswordActivity.this, R.style.AlertDialogCustom)).create();
        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
        dialog.setMessage(getString(messageId));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing only closes the dialog, so the driver can correct the username and
                // try again.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);

        // Set up the action bar.
        Utils.setUpActionBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mUsernameView = (EditText) findViewById(R.id.editTextUsername);
        mRecoverFormView = findViewById(R.id.recover_password_form);
        mRecoverStatusView = findViewById(R.id.recover_password_status);
        mRecoverStatusMessageView = (TextView) findViewById(R.id.recover_password_status_message);

        findViewById(R.id.buttonRecoverPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRecoverPassword();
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

    public void attemptRecoverPassword() {
        // Clears an earlier error first, so a stale message does not stay after the input is
        // fixed.
        mUsernameView.setError(null);
        // Trimmed, so a username of only spaces counts as empty and surrounding spaces are not
        // sent.
        String username = mUsernameView.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_login_email_required));
            // Focus moves to the field so its error shows, and no request is made.
            mUsernameView.requestFocus();
            return;
        }

        // From here the form stays hidden until a callback calls showProgress(false); each
        // callback below does.
        showProgress(true);
        mRecoverStatusMessageView.setText(R.string.recover_password_progress);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("username", username);
        params.add("device", "android");

        // The handler is created on the main thread, so its callbacks run there and can change the
        // views directly.
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/pRecoverPassword", params, new JsonHttpResponseHandler() {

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
                // Restores the form before the code is read, so the dialogs below appear over the
                // filled form.
                showProgress(false);

                // A missing or invalid code is treated as code 0.
                int code;
                try {
                    // getInt also accepts a numeric string, so "3" reads as 3. A missing key or a
                    // non-numeric value throws and falls back to 0.
                    code = response.getInt("code");
                } catch (JSONException err) {
                    err.printStackTrace();
                    code = 0;
                }

                // For example, {"code":3} shows the unknown-user dialog, {"code":2} or {} shows
                // the validation dialog, and {"code":1} shows a toast and closes the screen.
                switch (code) {
                    case 1: // Instrucciones enviadas
                        Toast.makeText(getApplicationContext(), R.string.recover_password_response_sent, Toast.LENGTH_LONG).show();
                        // Back to the sign-in screen that opened this one.
                        finish();
                        break;
                    case 3: // No se encuentra el usuario
                        showResponseDialog(R.string.signin_alertdialog_response_error_user_does_not_exist);
                        break;
                    default:
                        showResponseDialog(R.string.signin_alertdialog_response_error_wrong_validation);
                        break;
                }
            }
        });
    }
}
