/*
 * Shows a full-screen notice, even over the lock screen, that the driver's current taxi service
 * was canceled. The notice is filled from service data held in Controller, and that data is then
 * cleared with finishService. onCreate reads the service ID, client ID and cancel time from the
 * intent extras and finishes at once if there are none. It then picks which optional panels to
 * show from the assignment and payment mode codes. onStart binds to an already running
 * SocketService, and the Continue button uses that binding to report vehicle state code 1 to the
 * server before opening DashboardActivity. Back is disabled, so Continue is the way off this
 * screen that the code offers.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling display of a canceled taxi service.
 */
public class NotificationTaxiServiceCanceledActivity extends AppCompatActivity {

    /**
     * Controller Object to maintain application status-data.
     */
    private Controller Controller;

    /**
     * CountDownTimer Object that tracks the remaining time of the notification.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * SocketService Object to handler connection to Server.
     */
    private SocketService mSocketService;

    /**
     * Received Server-Service ID and Server-Client-ID from Intent Bundle.
     */
    private Integer mServiceID, mClientID;

    /**
     * Vehicle and applicant values are copied from Controller in onCreate, and their rows are
     * shown only when the value is non-empty. mCanceledAt comes from the intent extras instead.
     */
    private String mApplicantName,
            mCanceledAt,
            mClientVehicleExpedient,
            mClientVehiclePlate;

    /**
     * Whether the activity is bound to SocketService.
     */
    boolean mServiceBound = false;

    /**
     * mProgressStatus is the countdown length in seconds: 6 gives 6 * 1000 = 6000 ms. mTimeLeft
     * starts at 5000 but is then overwritten by onTick with whole seconds left.
     */
    private Integer mProgressStatus = 6, mTimeLeft = 5 * 1000;

    private int ringIntervalCounter = 0;

    /**
     * Activity's UI reference.
     */
    private TextView mTextViewActionTitle,
            mTextViewActionMessage,
            mTextViewStartLocation,
            mTextViewStartLocationComplement,
            mTextViewEndLocation,
            mTextViewEndLocationComplement,
            mTextViewPassengerName,
            mTextViewPassengerMobileNumber,
            mTextViewPassengerPickupTime,
            mTextViewServiceType,
            mTextViewServiceObservation,
            mTextViewServiceTariff,
            mTextViewServiceTariffName,
            mTextViewTaximeterTitle,
            mTextViewTaximeterCounter,
            mTextViewTaximeterValues,
            mTextViewClientVehicleExpedient,
            mTextViewClientVehiclePlate,
            mTextViewApplicantName;

    /**
     * Continue button; its ContinueClickListener is attached near the end of onCreate.
     */
    private Button mButtonAccept;

    /**
     * Container rows whose visibility onCreate switches according to the service's mode codes and
     * the presence of optional values.
     */
    private View mViewServiceTariffInformation,
            mViewAdditionalServiceInformation,
            mViewServiceType,
            mViewPassengerPickupTime,
            mViewServiceObservations,
            mViewClientVehicleExpedient,
            mViewClientVehiclePlate,
            mViewApplicantName,
            mViewEndLocation,
            mViewEndLocationComplement;

    /**
     * Extras of the received Intent.
     */
    Bundle mIntentExtras = null;

    /**
     * Activity's lifecycle method, executed on creation.
     * @param savedInstanceState activity's instance status data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_notification_service_canceled);

        // Initialize an inflater to get the custom layout of the Toolbar
        ViewGroup parent = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        // A null parent means the inflated root view is returned unattached, and the root's own
        // layout attributes from action_bar are not applied.
        View customView = inflater.inflate(R.layout.action_bar, parent);

        // Get a layout params for the content of the action bar
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, // Width
                ActionBar.LayoutParams.MATCH_PARENT, // Height
                Gravity.CENTER_HORIZONTAL
        );
        // DISPLAY_SHOW_CUSTOM set on its own replaces the other display options, so the bar shows
        // only the custom view set next.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(customView);

        // Built on the application context, so it reads the service state stored earlier rather
        // than anything tied to this activity.
        Controller = new Controller(getApplicationContext());

        mIntentExtras = getIntent().getExtras();
        // With no extras the activity finishes and returns before any view is wired or any service
        // data is read or cleared.
        if( mIntentExtras == null ) {
            finish();
            return;
        }
        // Both keys must hold decimal integer strings. A missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException and crashes onCreate.
        mServiceID = Integer.valueOf(mIntentExtras.getString(AppSettings.KEY_SERVICE_ID));
        mClientID = Integer.valueOf(mIntentExtras.getString(AppSettings.KEY_SERVICE_CLIENT_DNI));
        mCanceledAt = mIntentExtras.getString(AppSettings.KEY_SERVICE_CANCELED_AT);

        /**
         * Set Activity's UI reference variables.
         */
        mViewServiceTariffInformation = findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = findViewById(R.id.linearLayoutAdditionalServiceInformation);
        mViewPassengerPickupTime = findViewById(R.id.linearLayoutPassengerPickupTime);
        mViewServiceObservations = findViewById(R.id.linearLayoutServiceObservations);
        mViewServiceType = findViewById(R.id.linearLayoutServiceType);
        mViewClientVehicleExpedient = findViewById(R.id.linearLayoutClientExpedient);
        mViewClientVehiclePlate = findViewById(R.id.linearLayoutClientVehiclePlate);
        mViewApplicantName = findViewById(R.id.linearLayoutApplicantName);
        mTextViewActionTitle = (TextView) findViewById(R.id.textViewActionTitle);
        mTextViewActionMessage = (TextView) findViewById(R.id.textViewActionMesssage);
        mTextViewPassengerName = (TextView) findViewById(R.id.textViewPassengerName);
        mTextViewPassengerMobileNumber = (TextView) findViewById(R.id.textViewPassengerMobileNumber);
        mTextViewStartLocation = (TextView) findViewById(R.id.textViewStartLocation);
        mTextViewStartLocationComplement = (TextView) findViewById(R.id.textViewStartLocationComplement);
        mTextViewEndLocation = (TextView) findViewById(R.id.textViewEndLocation);
        mTextViewEndLocationComplement = (TextView) findViewById(R.id.textViewEndLocationComplement);
        mTextViewPassengerPickupTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);
        mTextViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView) findViewById(R.id.textViewServiceObservations);
        mTextViewServiceTariff = (TextView) findViewById(R.id.textViewTariffValue);
        mTextViewServiceTariffName = (TextView) findViewById(R.id.textViewTariffName);
        mTextViewClientVehicleExpedient = (TextView) findViewById(R.id.textViewClientExpedient);
        mTextViewClientVehiclePlate = (TextView) findViewById(R.id.textViewClientVehiclePlate);
        mTextViewApplicantName = (TextView) findViewById(R.id.textViewApplicantName);
        mButtonAccept = (Button) findViewById(R.id.buttonContinue);

        // These panels start hidden, and the two switches below reveal only those that apply to
        // the service's modes.
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewAdditionalServiceInformation.setVisibility(View.GONE);
        mViewPassengerPickupTime.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        mTextViewActionTitle.setText(getString(R.string.layout_textview_notification_title_notification_taxi_service_canceled));
        mTextViewActionMessage.setText(getString(R.string.layout_textview_notification_message_notification_taxi_service_canceled));
        // Every service value shown here is read before Controller.finishService runs further
        // down. Moving that call above these reads would leave the screen showing cleared data.
        mTextViewStartLocation.setText(Controller.getServiceOriginAddress());
        mTextViewStartLocationComplement.setText(Controller.getServiceOriginAddressComplement());
        mTextViewPassengerName.setText(Controller.getServiceClientFullName());
        mTextViewPassengerMobileNumber.setText(Controller.getServiceClientMobileNumber());
        mClientVehicleExpedient = Controller.getScheduledServiceVehicleExpedient();
        mClientVehiclePlate = Controller.getScheduledServiceVehiclePlate();
        mApplicantName = Controller.getScheduledServiceApplicantName();

        // Only assignment mode 1 adds the service-type and pickup-time rows and the vehicle rows;
        // any other code leaves them as set above. Pickup time is formatted with style 1 and
        // upper-cased.
        switch (Controller.getServiceAssignmentModeCode()) {
            case 1:
                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                mViewServiceType.setVisibility(View.VISIBLE);
                mViewPassengerPickupTime.setVisibility(View.VISIBLE);
                mTextViewServiceType.setText(Utils.serviceDispatchModeCode2String(getApplicationContext(),
                        Controller.getServiceAssignmentModeCode()));
                mTextViewPassengerPickupTime.setText(
                        Utils.stringDate2HumanDateString(Controller.getServicePickUpTime(),
                                1).toUpperCase());

                if (!TextUtils.isEmpty(mClientVehicleExpedient)) {
                    // The value is appended to the label text already in the view. For example, a
                    // label "Plate" with the value "ABC123" becomes "Plate: ABC123".
                    mTextViewClientVehicleExpedient.setText( mTextViewClientVehicleExpedient.getText().toString() + ": " + mClientVehicleExpedient);
                    mViewClientVehicleExpedient.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(mClientVehiclePlate)) {
                    mTextViewClientVehiclePlate.setText( mTextViewClientVehiclePlate.getText().toString() + ": " + mClientVehiclePlate);
                    mViewClientVehiclePlate.setVisibility(View.VISIBLE);
                }

                break;
        }

        // Payment mode decides what the service-type row says. For code 1 the row is filled only
        // when assignment mode is not 1, so a mode-1 dispatch text set above is kept. For code 5
        // the row is always shown: with assignment mode 1 the text for payment code 7 replaces the
        // dispatch text, and otherwise the text for code 5 is shown. Other codes change nothing
        // here.
        switch (Controller.getServicePaymentModeCode()) {
            case 1:
                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                if (Controller.getServiceAssignmentModeCode() != 1) {
                    mViewServiceType.setVisibility(View.VISIBLE);
                    mTextViewServiceType.setText( Utils.servicePaymentMode2String(
                            getApplicationContext(), Controller.getServicePaymentModeCode()) );
                }
                break;

            case 5:
                mViewAdditionalServiceInformation.setVisibility(View.VISIBLE);
                mViewServiceType.setVisibility(View.VISIBLE);

                if (Controller.getServiceAssignmentModeCode() == 1) {
                    mTextViewServiceType.setText( Utils.servicePaymentMode2String(
                            getApplicationContext(), 7) );
                } else {
                    mTextViewServiceType.setText( Utils.servicePaymentMode2String(
                            getApplicationContext(), Controller.getServicePaymentModeCode()) );
                }
                break;
        }

        // The applicant row does not depend on either mode code; it appears whenever a name was
        // stored.
        if (!TextUtils.isEmpty(mApplicantName)) {
            mTextViewApplicantName.setText( mTextViewApplicantName.getText().toString() + ": " + mApplicantName);
            mViewApplicantName.setVisibility(View.VISIBLE);
        }

        // Clear service data.
        Controller.finishService();

        // The listener relies on mCountDownTimer, which is built a few lines below. It cannot run
        // before onCreate returns, so the timer exists by the time of a tap.
        mButtonAccept.setOnClickListener(new ContinueClickListener());

        // Play sound for incoming notification
        Controller.playNotificationSound();

        // The timer covers 6 * 1000 = 6000 ms in 1000 ms ticks. onTick keeps whole seconds by
        // integer division, so 4300 ms left gives mTimeLeft = 4. onFinish takes no action.
        mCountDownTimer = new CountDownTimer(mProgressStatus * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeft = (int)(millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
            }

        };

    }

    /**
     * As an inner class it reaches the activity's Controller, timer and bound service directly.
     */
    class ContinueClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Gives a 100 ms haptic pulse as feedback for the tap; this requires the VIBRATE
            // permission.
            Vibrator vibrator = (Vibrator) getSystemService( VIBRATOR_SERVICE );
            vibrator.vibrate(100);

            // Stop Timer.
            mCountDownTimer.cancel();

            // The tap reports the state only when the service is bound and its socket is alive.
            // It leaves the screen for the dashboard either way, since back is disabled.
            if( mSocketService != null ) {
                if (mSocketService.isSocketConnectionAlive()) {
                    try {
                        // The local vehicle state is set to 1 before the message is built, and the
                        // same code 1 is sent as vehicle_status_code so the server and the app
                        // agree.
                        Controller.setVehicleStateCode(1);

                        // The message envelope carries a numeric code, an action name and a nested
                        // data object that holds the report itself.
                        JSONObject jsonObjectRide = new JSONObject();
                        jsonObjectRide.put("code", 1);
                        jsonObjectRide.put("action", "mobileVehicleStatus");

                        JSONObject jsonObjectRideData = new JSONObject();
                        jsonObjectRideData.put("user_id", Controller.getUserId());
                        jsonObjectRideData.put("company_id", Controller.getCompanyId());
                        jsonObjectRideData.put("vehicle_id", Controller.getVehicleId());
                        jsonObjectRideData.put("vehicle_status_code", 1);
                        // The coordinates are whatever SocketService currently holds as its
                        // position.
                        jsonObjectRideData.put("latitude", mSocketService.getLatitude());
                        jsonObjectRideData.put("longitude", mSocketService.getLongitude());
                        jsonObjectRideData.put("service_id", Controller.getServiceId());
                        jsonObjectRideData.put("service_unique_id", Controller.getServiceUniqueId());
                        // The service IDs are read from Controller after finishService ran in
                        // onCreate, so they carry whatever values that call left behind.
                        jsonObjectRideData.put("id_service_accepted_missed", Controller.getLastServiceAcceptedMissed());

                        jsonObjectRide.put("data", jsonObjectRideData);

                        // The JSON is sent as one string. Any exception, JSON or otherwise, is
                        // only printed, so a failed send still falls through to the dashboard
                        // navigation below.
                        mSocketService.sendMessage(jsonObjectRide.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // NEW_TASK lets the dashboard start in its own task. finish() then removes this
            // screen, so it is not left underneath the dashboard.
            Intent i = new Intent(NotificationTaxiServiceCanceledActivity.this, DashboardActivity.class);
            i.setAction(Intent.CATEGORY_HOME);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            startActivity(i);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing added displays no menu items.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unbind from the service
        if (mServiceBound) {
            // Unbinds only if bindService took the binding. The flag is reset so a second call
            // would not unbind twice.
            unbindService(mConnection);
            mServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the application-level tracker, paired with activityResumed in
        // onResume.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onStart() {
        // Binding happens on every start, and each binding is released in onDestroy only while
        // mServiceBound is true.
        super.onStart();

        // Bind to SocketService
        Intent socketServiceIntent = new Intent(this, SocketService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so this binds only if SocketService is already running.
        // Otherwise mSocketService stays null and the Continue button sends nothing.
        mServiceBound = bindService(socketServiceIntent, mConnection, 0);
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to SocketService, cast the IBinder and get the SocketService instance
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            // mSocketService is assigned only in this callback, which arrives after bindService
            // returns. A tap before it arrives finds mSocketService null and skips the report.
            mSocketService = binder.getService();
            // This repeats the value bindService already returned, keeping the flag true once the
            // connection is live.
            mServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Still bound: the binding lasts until unbindService. The mSocketService reference
            // keeps its last value.
        }
    };

    @Override
    public void onBackPressed() {
        // disable back navigation
    }

    @Override
    public void onAttachedToWindow() {
        // With the same flags given as both value and mask, all four are set together. The notice
        // then shows over the keyguard, dismisses it, turns the screen on and stays full screen
        // once the window is attached.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
