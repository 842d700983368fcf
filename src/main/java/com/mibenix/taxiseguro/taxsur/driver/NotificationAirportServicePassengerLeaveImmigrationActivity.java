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

/**
 * Notification screen telling the driver that the airport passenger has left immigration. It reads
 * the raw service JSON from the intent extras and shows the passenger name, airport, terminal,
 * gate and the current time. Its only action is closing itself.
 */
public class NotificationAirportServicePassengerLeaveImmigrationActivity extends Activity {

	// Atributos Socket
	private String mJsonAirportServiceSolicitudeString; // Campo en crudo json
	private String mServiceCode; // Codigo de servicio (Para fidelizacion y
									// VIP)
	private String mServiceObservation; // Obervacion especial de servicio (Si
										// lo tiene)
	private Integer mServiceId; // Id de solicitud del servicio
	private Integer mServicePaymentMode; // Modo de pago del servicio
	private Integer mServiceAssignmentMode; // Modo de asignacion del servicio
	private String mServiceVoucherCode; // Codigo de voucher
	private String mServiceVoucherCompanyCode; // Codigo de voucher de empresa
	private String mTariff; // Tarifa
	private String mTariffName; // Nombre de la tarifa
	private String mClientVehicleExpedient; // Expediente de vehiculo del cliente
											// (Para flotas)
	private String mClientVehiclePlate; // Placa del vehiculo del cliente (Para
										// flotas)
	private String mApplicantName; // Nombre del solicitante (Para servicios de
									// empresas terceras)
	private String mPassengerLatitude; // Pasajero: latitud de origen
	private String mPassengerLongitude; // Pasajero: longitud de origen
	private String mPassengerPickupTime; // Pasajero: tiempo de recogida
	private String mStartLocation; // Pasajero: direccion de origen
	private String mStartLocationComplement; // Pasajero: complemento de direccion
												// de origen
	private String mEndLocation; // Pasajero: direccion de destino
	private String mEndLocationComplement; // Pasajero: complemento de direccion
											// de destino
	private String mPassengerName; // Pasajero: nombre
	private String mPassengerLastname; // Pasajero: apellido
	private String mPassengerMobileNumber; // Pasajero: telefono movil
	private String mArrivalAirport; // Nombre del aeropuerto
	private String mArrivalTerminal; // Terminal del vuelo
	private String mArrivalGate; // Puerta del vuelo
	private String mArrivalTime; // Tiempo de llegada
	private TextView mTextViewPassengerName; // TextView nombre del pasajero
	private TextView mTextViewPassengerMobileNumber; // TextView movil del
														// pasajero
	private TextView mTextViewPassengerPickupTime; // TextView tiempo de
														// recogida
	private TextView mTextViewServiceType; // TextVuew tipo de servicio
	private TextView mTextViewServiceObservation; // TextView Observaciones del
													// servicio
	private TextView mTextViewServiceTariff; // TExtView de tarifa de servicio
	private TextView mTextViewServiceTariffName; // TextView de nombre de tarifa
													// de servicio
	private TextView mTextViewAirportName; // TextView nombre del aeropuerto
	private TextView mTextViewTerminal; // TextView terminal del aeropuerto
	private TextView mTextViewGate; // TextView puerta del aeropuerto
	private TextView mTextViewArrivalTime; // TExtVIew tiempo estimado de llegada
											// (Aeropuerto)
	private TextView mTextViewClientVehicleExpedient; // TextView expediente de
														// vehiculo del cliente
														// (Flota)
	private TextView mTextViewClientVehiclePlate; // TextView placa de vehiculo
													// del cliente (Flota)
	private TextView mTextViewApplicantName; // TextView nombre del solicitud
												// (Empresas)
	private TextView mTextViewActionTitle; // TextView titulo de la accion
											// (Notificacion)
	private TextView mTextViewActionMessage; // TextView mensaje de la accion
												// (Notificacion)
	private Button mButtonAcceptService; // Boton para aceptar el servicio
											// recibido
	private SocketService mSocketService; // Servicio de socket
	/**
	 * The field has the same name as its type. In expressions inside this class, `Controller`
	 * resolves to this field, so static members of the type need the full package name.
	 */
	private Controller Controller; // Controlador
	private View mViewIncomingService; // Vista de servicio recibido
	private View mViewServiceTariffInformation; // Vista informacion de tarifas
	private View mViewAdditionalServiceInformation; // Vista informacion
													// adicional del servicio
	private View mViewPassengerPickupTime; // Vista tiempo de recogida del
											// pasajero
	private View mViewServiceObservations; // Vista observaciones del servicio
	private View mViewServiceType; // Vista tipo de servicio
	private View mViewClientVehicleExpedient; // Vista expediente del vehiculo
												// del cliente
	private View mViewClientVehiclePlate; // Vista placa del vehiculo del cliente
	private View mViewApplicantName; // Vista nombre de solicitante
	private View mViewEndLocation; // Vista destino del cliente
	private View mViewEndLocationComplement; // Vista complemento de direccion de
												// destino
	private View mViewConfirmationAcknowledge; // Vista de confirmacion

	/**
	 * Set true only in onServiceConnected and false on disconnect. mSocketService is null until
	 * the first connection, so check this flag first.
	 */
	boolean serviceBound = false; // Comprobar si el servicio esta unido
	private Bundle mBundleIncomeExtras = null; // Bundle entrante

	// Conexion con el servicio de socket
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast only works for the in-process SocketService binder. Any other binder throws
			// ClassCastException.
			SocketService.LocalBinder localBinder = (SocketService.LocalBinder) binder;
			mSocketService = localBinder.getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mSocketService keeps the old reference after a disconnect; only this flag marks it
			// as unusable.
			serviceBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every id looked up below must exist in this layout. The setVisibility and setText calls
		// before the try run unguarded, so a missing view throws out of onCreate.
		setContentView(R.layout.activity_notification_airport_service_passenger_leave_immigration);

		// Check if extras were received from previous activity
		mBundleIncomeExtras = getIntent().getExtras();

		// Verificar aplicabilidad del bundle de intent
		if (mBundleIncomeExtras == null) {
			// finish() only schedules the close. The return stops onCreate before the null bundle
			// is read.
			finish();
			return;
		}

		// Initiate Controller object
		Controller = new Controller(getApplicationContext());

		// Inicializar todas las vistas requeridas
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

		// Inicializar todos los textviews de solicitud de servicio entrante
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
		// This uses the same id as mTextViewPassengerPickupTime, so both fields refer to one
		// TextView.
		mTextViewArrivalTime = (TextView) findViewById(R.id.textViewPassengerPickupTime);
		mTextViewServiceTariff = (TextView) findViewById(R.id.textViewTariffValue);
		mTextViewServiceTariffName = (TextView) findViewById(R.id.textViewTariffName);
		mTextViewClientVehicleExpedient = (TextView) findViewById(R.id.textViewClientExpedient);
		mTextViewClientVehiclePlate = (TextView) findViewById(R.id.textViewClientVehiclePlate);
		mTextViewApplicantName = (TextView) findViewById(R.id.textViewApplicantName);

		// Inicializar accion del solitante de servicio
		mButtonAcceptService = (Button) findViewById(R.id.buttonContinue);

		// Inicializar vistas que no se usan:
		mViewServiceTariffInformation.setVisibility(View.GONE); // Informacion
																// de tarifas
		mViewServiceType.setVisibility(View.GONE); // Tipo de servicios
		mViewServiceObservations.setVisibility(View.GONE); // Observaciones del
															// pasajero
		mTextViewActionTitle.setText(R.string.layout_textview_notification_title_passenger_leave_immigration);
		mTextViewActionMessage.setText(R.string.layout_textview_notification_message_passenger_leave_immigration);
		// The message text is loaded but hidden; only the title is shown.
		mTextViewActionMessage.setVisibility(View.GONE);

		// Recuperar en crudo JSON de bundle
		mJsonAirportServiceSolicitudeString = mBundleIncomeExtras.getString(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE);

		// Establecer accion al acetptar servicio
		mButtonAcceptService.setOnClickListener(new ContinueClickListener());

		// Configurar las vistas desde json en crudo
		try {
			// A missing extra gives a null string. Whatever exception parsing it raises is caught
			// by one of the handlers below.
			JSONObject jsonObjectResponse = new JSONObject(mJsonAirportServiceSolicitudeString);
			// Required shape: "data" with "service", "passenger" and "flight" objects. The first
			// missing key or wrong type skips the rest of this block.
			JSONObject jsonObjectData = jsonObjectResponse.getJSONObject("data"); // Obtener
																					// datos
			JSONObject jsonObjectService = jsonObjectData.getJSONObject("service"); // Filtro
																						// de
																						// servicio
			JSONObject jsonObjectPassenger = jsonObjectData.getJSONObject("passenger"); // Filtro
																						// de
																						// pasajero
			JSONObject jsonObjectFlight = jsonObjectData.getJSONObject("flight"); // Informacion
																					// de
																					// vuelo

			// Obtener los atributos de servicio
			mServiceId = jsonObjectService.getInt("id"); // ID de servicio
			// getInt also accepts a number sent as a string, such as "3". A non-numeric value
			// throws JSONException.
			mServicePaymentMode = jsonObjectService.getInt("idPaymentMode"); // ID
																				// de
																				// modo
																				// de
																				// pago
			mServiceAssignmentMode = jsonObjectService.getInt("idAssignmentMode"); // ID
																					// de
																					// modo
																					// de
																					// asignacion
			mServiceCode = jsonObjectService.getString("tripCode"); // ID de
																	// servicio
																	// (Rutas
																	// vip o
																	// fidelizacion)
			mServiceVoucherCode = jsonObjectService.getString("voucherCode"); // Voucher
																				// de
																				// empleado
																				// de
																				// empresa
			mServiceVoucherCompanyCode = jsonObjectService.getString("voucherCompanyCode"); // Voucher
																							// de
																							// la
																							// empresa
																							// del
																							// servicio
			mServiceObservation = jsonObjectService.getString("observations"); // Observaciones
																				// del
																				// servicio

			// Obtener los atributos de pasajero en un servicio
			mPassengerName = jsonObjectPassenger.getString("name"); // Nombre del
																	// pasajero
			mPassengerLastname = jsonObjectPassenger.getString("lastname"); // Apellido
																			// del
																			// pasajero
			mPassengerMobileNumber = jsonObjectPassenger.getString("cellphoneNumber"); // Telefono
																						// movil
																						// del
																						// pasajero

			// Obtener los atributos de origen del servicio
			mPassengerLatitude = jsonObjectService.getString("originLatitude"); // Latitud
																				// de
																				// origen
			mPassengerLongitude = jsonObjectService.getString("originLongitude"); // Longitud
																					// de
																					// origen

			// Obtener los atributos de la solicitud de servicio
			mApplicantName = jsonObjectPassenger.getString("applicantName"); // Nombre
																				// del
																				// solicitante
																				// si
																				// es
																				// un
																				// servicio
																				// de
																				// empresa

			// Obtener las locaciones de inicio de destino de un servicio
			mStartLocation = jsonObjectService.getString("originAddress"); // Direccion
																			// de
																			// inicio
			mStartLocationComplement = jsonObjectService.getString("originAddressComplement"); // Complemento
																								// de
																								// direccion
																								// de
																								// inicio
			mEndLocation = jsonObjectService.getString("destinyAddress"); // Direccion
																			// de
																			// destino
			mEndLocationComplement = jsonObjectService.getString("destinyAddressComplement"); // Complemento
																								// de
																								// direccion
																								// de
																								// destino

			// Obtener tiempo de recogida
			mPassengerPickupTime = jsonObjectService.getString("pickUpTime");
			mPassengerPickupTime = jsonObjectService.getString("pickUpTime"); // Tiempo
																				// de
																				// recogida
																				// del
																				// pasajero

			// Obtener tiempo de informacion de vuelo
			mArrivalAirport = jsonObjectFlight.getString("arrivalAirportName"); // Aeropuerto
																				// de
																				// arribo
																				// del
																				// pasajero
			mArrivalTerminal = jsonObjectFlight.getString("arrivalTerminal"); // Terminal
																				// del
																				// aeropuerto
			mArrivalGate = jsonObjectFlight.getString("arrivalGate"); // Puerta
																		// del
																		// aeropuerto

			// Configurar los valores de las vistas
			mTextViewPassengerName.setText(mPassengerName + " " + mPassengerLastname);
			// For a JSON null, getString returns the text "null", which would then be displayed.
			mTextViewAirportName.setText(mArrivalAirport);
			// Resource title plus ": " plus the value. For example, a title of "Terminal" and a
			// value of "2" shows "Terminal: 2".
			mTextViewTerminal.setText(getString(R.string.layout_text_view_terminal_title) + ": " + mArrivalTerminal);
			mTextViewGate.setText(getString(R.string.layout_text_view_gate_title) + ": " + mArrivalGate);
			// Shows the device's current date-time, formatted by Utils in mode 1 and upper-cased,
			// not the JSON pickUpTime.
			mTextViewPassengerPickupTime
					.setText(Utils.stringDate2HumanDateString(Utils.currentDateTimeString(), 1).toUpperCase());

		} catch (JSONException e) {
			// Any missing key or wrong type lands here with the screen partly filled.
			Log.e("JSONException: ", e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			// This also catches runtime failures inside the block, such as a null view.
			Log.e("Exception: ", e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activityResumed in onResume. Keep both calls so MyApplication sees every
		// pause matched by a resume.
		MyApplication.activityPaused();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
	}

	// Click listener para cerrar la notificacion
	class ContinueClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only closes this screen; nothing is sent to the socket service.
			finish();

		}

	}

}
