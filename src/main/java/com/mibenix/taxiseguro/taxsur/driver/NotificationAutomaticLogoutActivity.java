/*
 * Handles a forced logout of the driver. On creation it shows the logout title and message, plays
 * a notification sound and vibrates for AppSettings.VIBRATION_TIME. It then clears the local
 * session through Controller.logoutDriver and posts the logout to the server with the driver and
 * vehicle ids it read earlier in onCreate. The accept button vibrates briefly and opens
 * SignInActivity in a fresh task, so this screen and any earlier ones are left behind.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

public class NotificationAutomaticLogoutActivity extends Activity {

    private TextView mTextViewActionTitle;
    private TextView mTextViewActionMessage;

    private Button mButtonAccept;

    private Controller Controller;

    /**
     * These stay 0 until onCreate reads them from the Controller. They are read before
     * Controller.logoutDriver runs, so the server request carries the ids held before the local
     * logout.
     */
    private int mDriverId = 0;
    private int mVehicleId = 0;

    /**
     * Sends an asynchronous form POST with the two ids. Every outcome is only logged, so nothing
     * on screen waits for or reacts to the server's answer.
     */
    private void logOutDriver() {

        AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
        RequestParams mRequestParams = new RequestParams();

        // The ids are sent as decimal text, e.g. 17 becomes "17".
        mRequestParams.add("user_id", String.valueOf(mDriverId));
        mRequestParams.add("vehicle_id", String.valueOf(mVehicleId));
        mAsyncHttpClient.post(AppSettings.SERVER_URL + "/index.php/mobile/index/logOutDriver", mRequestParams, new JsonHttpResponseHandler() {

            // The three onFailure overloads cover an error body that arrives as plain text, as a
            // JSON array or as a JSON object. Each logs the body only when it is non-null.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (responseString != null) {

                    Log.e("errorResponse: ", responseString);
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (errorResponse != null) {

                    Log.e("errorResponse: ", errorResponse.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The success body is logged at error level, the same as the failures.
                Log.e("Response: ", response.toString());

                try {

                    // The values are read and discarded. The only effect is that a missing key
                    // throws JSONException and prints a stack trace.
                    response.getInt("code");
                    response.getString("message");
                    response.getString("operation");
                    response.getString("lang");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_notification_automatic_logout);

        Controller = new Controller(this.getApplicationContext());

        mDriverId = Controller.getUserId();
        mVehicleId= Controller.getVehicleId();

        mTextViewActionTitle = (TextView) this.findViewById(R.id.textViewActionTitle);
        mTextViewActionMessage = (TextView) this.findViewById(R.id.textViewActionMesssage);

        mTextViewActionTitle.setText(this.getString(R.string.layout_textview_notification_title_notification_logout));
        mTextViewActionMessage.setText(this.getString(R.string.layout_textview_notification_message_notification_logout));

        mButtonAccept = (Button) this.findViewById(R.id.buttonContinue);
        mButtonAccept.setOnClickListener(new ContinueClickListener());

        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.notification);
        // The player is released once the sound finishes, so each logout screen frees its own
        // MediaPlayer.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });

        mediaPlayer.start();

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator.vibrate(long) takes milliseconds.
        v.vibrate(AppSettings.VIBRATION_TIME);

        // The local session is cleared first, and the server logout request is sent right after
        // it.
        Controller.logoutDriver();
        logOutDriver();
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

    class ContinueClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Vibrator mVibrator = (Vibrator) NotificationAutomaticLogoutActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            // A short 100 ms pulse as feedback that the tap registered.
            mVibrator.vibrate(100);

            Intent mIntent = new Intent(NotificationAutomaticLogoutActivity.this, SignInActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the current task, so sign-in becomes its
            // root and Back cannot return to this notice.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
            // Finishing here also removes this screen if the flags leave it in place.
            finish();

        }
    }
}
