/*
 * Shows the driver a notice that the passenger of a pre-assigned airport service is ready and
 * waiting. onCreate closes the screen at once when the launching intent has no extras. Otherwise
 * it hides the tariff, service-type and observations sections and the action message, leaving only
 * the title. It then parses the JSON text passed under AppSettings.KEY_AIRPORT_SERVICE_RESPONSE
 * and fills in the passenger name, airport, terminal, gate and a pickup-time line. The continue
 * button only closes the screen, and onPause and onResume report each lifecycle change to
 * MyApplication.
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

public class NotificationAirportServicePassengerReadyWaitingActivity extends Activity{

    private View mViewConfirmationAcknowledge;
    private View mViewIncomingService;
    private View mViewServiceTariffInformation;
    private View mViewAdditionalServiceInformation;
    private View mViewPassengerPickupTime;
    private View mViewServiceObservations;
    private View mViewServiceType;
    private View mViewClientVehicleExpedient;
    private View mViewClientVehiclePlate;
    private View mViewApplicantName;
    private View mViewEndLocation;
    private View mViewEndLocationComplement;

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

    private Controller Controller;

    /**
     * Extras from the launching intent; onCreate tests this for null before anything reads from
     * it.
     */
    private Bundle mBundleIncomeExtras = null;

    private String mPassengerName;
    private String mPassengerLastname;
    private String mPassengerMobileNumber;
    private String mPassengerLatitude;
    private String mPassengerLongitude;
    private String mStartLocation;
    private String mEndLocation;
    private String mServiceCode;
    private String mServiceVoucherCode;
    private String mServiceVoucherCompanyCode;
    private String mTariff;
    private String mTariffName;
    private String mStartLocationComplement;
    private String mEndLocationComplement;
    private String mServiceObservation;
    private String mPassengerPickupTime;
    private String mClientVehicleExpedient;
    private String mClientVehiclePlate;
    private String mApplicantName;
    /**
     * Raw JSON text from the extras. It is expected to be an object whose "data" object holds
     * "service", "passenger" and "flight" objects.
     */
    private String mJsonAirportServiceSolicitudeString;
    private String mArrivalTime;
    private String mArrivalAirport;
    private String mArrivalTerminal;
    private String mArrivalGate;

    /**
     * These boxed ids stay null if parsing stops before the service object is read.
     */
    private Integer mServicePaymentMode;
    private Integer mServiceAssignmentMode;
    private Integer mServiceId;

    private SocketService mSocketService;
    boolean mServiceBound = false;


    @Override
    protected void onCreate(Bundle SavedInstanceState){

        super.onCreate(SavedInstanceState);
        setContentView(R.layout.activity_notification_airport_service_passenger_ready_waiting);

        mBundleIncomeExtras = this.getIntent().getExtras();

        // The return is needed because finish() only schedules the close, and the rest of onCreate
        // would otherwise read from a null bundle.
        if(mBundleIncomeExtras == null){

            this.finish();
            return;
        }

        // Built from the application context rather than the activity, so it does not hold onto
        // this screen.
        Controller = new Controller(this.getApplicationContext());

        mViewConfirmationAcknowledge = this.findViewById(R.id.linearLayoutAcknowledge);
        mViewIncomingService = this.findViewById(R.id.linearLayoutIncomingService);
        mViewServiceTariffInformation = this.findViewById(R.id.linearLayoutServiceTariffInformation);
        mViewAdditionalServiceInformation = this.findViewById(R.id.linearLayoutAdditionalServiceInformation);
        mViewPassengerPickupTime = this.findViewById(R.id.linearLayoutPassengerPickupTime);
        mViewServiceObservations = this.findViewById(R.id.linearLayoutServiceObservations);
        mViewServiceType = this.findViewById(R.id.linearLayoutServiceType);

        mViewClientVehicleExpedient = this.findViewById(R.id.linearLayoutClientExpedient);
        mViewClientVehiclePlate = this.findViewById(R.id.linearLayoutClientVehiclePlate);
        mViewApplicantName = this.findViewById(R.id.linearLayoutApplicantName);

        mTextViewActionTitle = (TextView) this.findViewById(R.id.textViewActionTitle);
        mTextViewActionMessage = (TextView) this.findViewById(R.id.textViewActionMesssage);
        mTextViewPassengerName = (TextView) this.findViewById(R.id.textViewPassengerName);
        mTextViewPassengerMobileNumber = (TextView) this.findViewById(R.id.textViewPassengerMobileNumber);
        mTextViewPassengerPickupTime = (TextView) this.findViewById(R.id.textViewPassengerPickupTime);
        mTextViewServiceType = (TextView) this.findViewById(R.id.textViewServiceType);
        mTextViewServiceObservation = (TextView) this.findViewById(R.id.textViewServiceObservations);
        mTextViewAirportName = (TextView) this.findViewById(R.id.textViewAirportName);
        mTextViewTerminal = (TextView) this.findViewById(R.id.textViewTerminal);
        mTextViewGate = (TextView) this.findViewById(R.id.textViewGate);
        mTextViewArrivalTime = (TextView) this.findViewById(R.id.textViewPassengerPickupTime);
        mTextViewServiceTariff = (TextView) this.findViewById(R.id.textViewTariffValue);
        mTextViewServiceTariffName = (TextView) this.findViewById(R.id.textViewTariffName);

        mTextViewClientVehicleExpedient = (TextView) this.findViewById(R.id.textViewClientExpedient);
        mTextViewClientVehiclePlate = (TextView) this.findViewById(R.id.textViewClientVehiclePlate);
        mTextViewApplicantName = (TextView) this.findViewById(R.id.textViewApplicantName);

        mButtonAcceptService = (Button) this.findViewById(R.id.buttonContinue);

        //Ocultar secciones del layout que no aplican al servicio aeroportuario "Preasignado/ Pasajero Listo"
        mViewServiceTariffInformation.setVisibility(View.GONE);
        mViewServiceType.setVisibility(View.GONE);
        mViewServiceObservations.setVisibility(View.GONE);


        mTextViewActionTitle.setText(R.string.layout_textview_notification_title_passenger_ready_waiting);
        mTextViewActionMessage.setText(R.string.layout_textview_notification_message_passenger_ready_waiting);
        // The message text is set but then hidden, so only the title shows in this variant of the
        // shared layout.
        mTextViewActionMessage.setVisibility(View.GONE);

        //Obtener los datos del intent
        mJsonAirportServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE);


        // The continue button closes the notice whatever the parsing below finds.
        mButtonAcceptService.setOnClickListener(new ContinueClickListener());

        // If a key is missing from data, service, passenger or flight, a JSONException ends this
        // block early. The views then keep their layout defaults. A key that is present as JSON
        // null does not throw; getString returns the text "null" instead.
        try {

            // A string that is not valid JSON throws JSONException here. Any other runtime failure
            // during parsing or filling the views falls through to the general catch below.
            JSONObject jsonObjectAirportServiceResponse = new JSONObject(mJsonAirportServiceSolicitudeString);

            // All four containers are read before any field. A missing "flight" object therefore
            // aborts the block before any passenger or service value is stored.
            JSONObject jsonObjectData = jsonObjectAirportServiceResponse.getJSONObject("data");
            JSONObject jsonObjectService = jsonObjectData.getJSONObject("service");
            JSONObject jsonObjectPassenger = jsonObjectData.getJSONObject("passenger");
            JSONObject jsonObjectFlight = jsonObjectData.getJSONObject("flight");

            //Obtener el identificador del servicio asignado
            mServiceId = jsonObjectService.getInt("id");
            mServicePaymentMode = jsonObjectService.getInt("idPaymentMode");
            mServiceAssignmentMode = jsonObjectService.getInt("idAssignmentMode");

            //Obtener el código del servicio asignado
            mServiceCode = jsonObjectService.getString("tripCode");
            mServiceVoucherCode = jsonObjectService.getString("voucherCode");
            mServiceVoucherCompanyCode = jsonObjectService.getString("voucherCompanyCode");
            mServiceObservation = jsonObjectService.getString("observations");

            //Obtener los datos iniciales del servicio

            mPassengerName = jsonObjectPassenger.getString("name");
            mPassengerLastname = jsonObjectPassenger.getString("lastname");
            mPassengerMobileNumber = jsonObjectPassenger.getString("cellphoneNumber");

            // Ubicación del Pasajero
            mPassengerLatitude = jsonObjectService.getString("originLatitude");
            mPassengerLongitude = jsonObjectService.getString("originLongitude");
            mApplicantName = jsonObjectPassenger.getString("applicantName");

            // Ubicación del punto de inicio del servicio
            mStartLocation = jsonObjectService.getString("originAddress");
            mStartLocationComplement = jsonObjectService.getString("originAddressComplement");

            // Ubicación del punto de destino del servicio
            mEndLocation = jsonObjectService.getString("destinyAddress");
            mEndLocationComplement = jsonObjectService.getString("destinyAddressComplement");

            //Información adicional del pasajero
            mPassengerPickupTime = jsonObjectService.getString("pickUpTime");

            //Información del aeropuerto y vuelo del pasajero
            mPassengerPickupTime = jsonObjectService.getString("pickUpTime");
            mArrivalAirport = jsonObjectFlight.getString("arrivalAirportName");
            mArrivalTerminal = jsonObjectFlight.getString("arrivalTerminal");
            mArrivalGate = jsonObjectFlight.getString("arrivalGate");

            //Aquí se asignan los valores al layout de la actividad

            mTextViewPassengerName.setText(mPassengerName+" "+mPassengerLastname);
            mTextViewAirportName.setText(mArrivalAirport);

            // Each label comes from resources and is followed by ": " and the flight value. An
            // arrivalTerminal of "B" shows as the terminal title, then ": B".
            mTextViewTerminal.setText(this.getString(R.string.layout_text_view_terminal_title)+": "+mArrivalTerminal);
            mTextViewGate.setText(this.getString(R.string.layout_text_view_gate_title)+": "+mArrivalGate);

            // Formats the device's current date-time through Utils with mode 1, then upper-cases
            // it. The pickUpTime read above is not used for this text.
            mTextViewPassengerPickupTime.setText(Utils.stringDate2HumanDateString( Utils.currentDateTimeString(),1).toUpperCase());

        } catch (JSONException mJSONException) {

            Log.e("JSONException: ", mJSONException.getMessage());
            mJSONException.printStackTrace();

        } catch (Exception mException) {

            Log.e("Exception: ", mException.getMessage());
            mException.printStackTrace();
        }

    }

    /**
     * Every pause is reported to MyApplication, and onResume reports the matching resume, so the
     * two calls stay paired with the lifecycle.
     */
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

    /**
     * An inner (non-static) class, so it can reach the enclosing activity's finish().
     */
    class ContinueClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

                // This is the only exit the screen offers; no data is sent back to the caller.
                NotificationAirportServicePassengerReadyWaitingActivity.this.finish();

        }
    }

    //Conexión a Servicio de WebSocket

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            SocketService.LocalBinder mSocketServiceLocalBinder = (SocketService.LocalBinder) service;
            mSocketService = mSocketServiceLocalBinder.getService();
            mServiceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            mServiceBound = false;
        }
    };
}
