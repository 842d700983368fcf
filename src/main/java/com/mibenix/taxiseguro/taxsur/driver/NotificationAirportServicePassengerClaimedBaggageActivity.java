/*
 * Shows an airport-service notice filled from a JSON payload carried in the launching intent's
 * extras, and closes when its continue button is pressed. onCreate finishes at once when there are
 * no extras. Otherwise it binds the views, hides the tariff, service type, observations and
 * message parts, and sets a fixed title. It then parses the service, passenger and flight children
 * of the data object and writes the passenger name, airport, terminal, gate and the current
 * date-time to the screen. mConnection keeps a SocketService reference and a bound flag once a
 * binding delivers its binder.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAirportServicePassengerClaimedBaggageActivity extends Activity {

    /**
     * Created in onCreate after the extras check, so it stays null when the activity finishes
     * early.
     */
    private Controller Controller;
    /**
     * The raw payload read from the extras under KEY_AIRPORT_SERVICE_RESPONSE and parsed later in
     * onCreate.
     */
    private String mJsonAirportServiceSolicitudeString;

    /**
     * These payload fields are filled in onCreate from the service, passenger and flight objects
     * in the order their keys are read, and each keeps its default until then.
     */
    private String mServiceCode;
    private Integer mServiceId;
    private Integer mServicePaymentMode;
    private Integer mServiceAssignmentMode;
    private String mServiceVoucherCode;
    private String mServiceVoucherCompanyCode;
    private String mServiceObservation;
    private String mPassengerName;
    private String mPassengerLastname;
    private String mPassengerMobileNumber;
    private String mPassengerLatitude;
    private String mPassengerLongitude;
    private String mApplicantName;

    private String mStartLocation;
    private String mStartLocationComplement;

    private String mEndLocation;
    private String mEndLocationComplement;

    private String mPassengerPickupTime;
    private String mArrivalTime;
    private String mArrivalAirport;
    private String mArrivalTerminal;
    private String mArrivalGate;

    private String mTariff;
    private String mTariffName;

    private String mClientVehicleExpedient;
    private String mClientVehiclePlate;

    private TextView mTextViewActionTitle;
    private TextView mTextViewActionMessage;
    private TextView mTextViewPassengerName;
    private TextView mTextViewPassengerMobileNumber;
    private TextView mTextViewPassengerPickupTime;
    private TextView mTextViewServiceType;
    private TextView mTextViewServiceObservation;

    private TextView mTextViewAirportName;
    private TextView mTextViewTerminal;
    private TextView mTextViewGate;
    private TextView mTextViewArrivalTime;

    private TextView mTextViewServiceTariff;
    private TextView mTextViewServiceTariffName;
    private TextView mTextViewClientVehicleExpedient;
    private TextView mTextViewClientVehiclePlate;
    private TextView mTextViewApplicantName;

    private Button mButtonAcceptService;

    private View mViewConfirmationAcknowledge;
    private View mViewEndLocation;
    private View mViewEndLocationComplement;
    private View mViewIncomingService;
    private View mViewServiceTariffInformation;
    private View mViewAdditionalServiceInformation;
    private View mViewPassengerPickupTime;
    private View mViewServiceType;
    private View mViewServiceObservations;

    private View mViewClientVehicleExpedient;
    private View mViewApplicantName;
    private View mViewClientVehiclePlate;

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; it stays false until a
     * binding through mConnection completes.
     */
    boolean serviceBound = false;
    /**
     * Null until onCreate reads the intent extras; a null result ends the activity.
     */
    private Bundle mBundleIncomeExtras = null;

    private SocketService mSocketService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_airport_service_passenger_claimed_baggage);

        //get extras from intent
        mBundleIncomeExtras = getIntent().getExtras();
        // finish() only schedules the activity's end, so the return is what stops onCreate from
        // reading a null bundle and binding views.
        if(mBundleIncomeExtras == null) {
            finish();
            return;
        }
        //instance controller
        Controller = new Controller(getApplicationContext());

        mViewConfirmationAcknowledge = findViewById(R.id.linearLayoutAcknowledge);
        mViewIncomingService = findViewById(R.id.linearLayoutIncomingService);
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
        mTextViewPassengerPickupTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);
        mTextViewServiceType = (TextView) findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView) findViewById(R.id.textViewServiceObservations);

        mTextViewAirportName = (TextView) findViewById(R.id.textViewAirportName);
        mTextViewTerminal = (TextView) findViewById(R.id.textViewTerminal);
        mTextViewGate = (TextView) findViewById(R.id.textViewGate);
        mTextViewArrivalTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);

        mTextViewServiceTariff = (TextView) findViewById(R.id.textViewTariffValue);
        mTextViewServiceTariffName = (TextView) findViewById(R.id.textViewTariffName);
        mTextViewClientVehicleExpedient = (TextView) findViewById(R.id.textViewClientExpedient);
        mTextViewClientVehiclePlate = (TextView) findViewById(R.id.textViewClientVehiclePlate);
        mTextViewApplicantName = (TextView) findViewById(R.id.textViewApplicantName);

        mButtonAcceptService = (Button) findViewById(R.id.buttonContinue);

        // These sections start hidden and nothing later in the activity shows them, leaving only
        // the passenger, flight and pickup parts visible.
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);

        mTextViewActionTitle.setText(R.string.layout_textview_notification_title_passenger_claimed_baggage);
        mTextViewActionMessage.setText(R.string.layout_textview_notification_message_passenger_claimed_baggage);
        // The message text is set and then hidden, so only the title of the two shows.
        mTextViewActionMessage.setVisibility(View.GONE);

        mJsonAirportServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE);

        // The continue button closes the notice whatever the parsing below finds.
        mButtonAcceptService.setOnClickListener(new ContinueClickListener());

        // Everything else sits in one try block. If any key is missing, the remaining text views
        // keep their layout defaults.
        try {

            // The payload nests service, passenger and flight under a data key; a malformed string
            // or any missing child object throws here, before a single field is read.
            JSONObject jsonResponse = new JSONObject(mJsonAirportServiceSolicitudeString);
            JSONObject jsonObjectData = jsonResponse.getJSONObject("data");
            JSONObject jsonService = jsonObjectData.getJSONObject("service");
            JSONObject jsonPassenger = jsonObjectData.getJSONObject("passenger");
            JSONObject jsonFlight = jsonObjectData.getJSONObject("flight");


            // All keys are read before any view is written, so one absent key, for example
            // applicantName, leaves every passenger and flight text view at its layout default.
            mServiceId = jsonService.getInt("id");
            mServicePaymentMode = jsonService.getInt("idPaymentMode");
            mServiceAssignmentMode = jsonService.getInt("idAssignmentMode");
            mServiceCode = jsonService.getString("tripCode");
            mServiceVoucherCode = jsonService.getString("voucherCode");
            mServiceVoucherCompanyCode = jsonService.getString("voucherCompanyCode");
            mServiceObservation = jsonService.getString("observations");
            mPassengerName = jsonPassenger.getString("name");
            mPassengerLastname = jsonPassenger.getString("lastname");
            mPassengerMobileNumber = jsonPassenger.getString("cellphoneNumber");
            // Coordinates are kept as strings, not converted to numbers.
            mPassengerLatitude = jsonService.getString("originLatitude");
            mPassengerLongitude = jsonService.getString("originLongitude");
            mApplicantName = jsonPassenger.getString("applicantName");

            mStartLocation = jsonService.getString("originAddress");
            mStartLocationComplement = jsonService.getString("originAddressComplement");

            mEndLocation = jsonService.getString("destinyAddress");
            mEndLocationComplement = jsonService.getString("destinyAddressComplement");

            mPassengerPickupTime = jsonService.getString("pickUpTime");
            mPassengerPickupTime = jsonService.getString("pickUpTime");
            mArrivalAirport = jsonFlight.getString("arrivalAirportName");
            mArrivalTerminal = jsonFlight.getString("arrivalTerminal");
            mArrivalGate = jsonFlight.getString("arrivalGate");

            // Name and last name are joined with one space; the terminal and gate lines get their
            // localised titles plus a colon as prefix.
            mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastname);
            mTextViewAirportName.setText(mArrivalAirport);
            mTextViewTerminal.setText(getString(R.string.layout_text_view_terminal_title) + ": " + mArrivalTerminal);
            mTextViewGate.setText(getString(R.string.layout_text_view_gate_title) + ": " + mArrivalGate);

            // The pickup line shows the device's current date-time, formatted by Utils with option
            // 1 and upper-cased, not the pickUpTime value read above.
            mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString(Utils.currentDateTimeString(), 1).toUpperCase());

        } catch (JSONException e) {
            // Both catch blocks only log; the activity stays open showing whatever was written
            // before the failure.
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        }catch (Exception e){
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume to report this screen's foreground state to
        // MyApplication.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The cast assumes the binder is SocketService.LocalBinder, from which the running
            // service instance is taken and kept.
            SocketService.LocalBinder mLocalBinder = (SocketService.LocalBinder)rawBinder;
            mSocketService = mLocalBinder.getService();

            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName classname) {

            // Only the flag is cleared; mSocketService keeps its last reference.
            serviceBound = false;
        }
    };

    /*inner class*/
    class ContinueClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v){

            // ContinueClickListener is an inner, non-static class, so it can end the enclosing
            // activity through its outer instance.
            NotificationAirportServicePassengerClaimedBaggageActivity.this.finish();
        }
    }
}
