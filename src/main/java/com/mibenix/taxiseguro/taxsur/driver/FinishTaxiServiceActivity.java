/*
 * Lets the driver close a taxi trip. The trip's starting cost comes from the intent extras and is
 * raised to the configured minimum fare. Surcharges and discounts come from a JSON list held by
 * Controller and appear as checkboxes, and each one changes the running total as it is checked or
 * unchecked. A price is either a plain number or a JSON formula, which makeOperationJSON evaluates
 * recursively with resolveOperand and applyOperation. On accept, updateJsonTaximeterValues builds
 * the liquidation JSON and the totals are stored in Controller. Voucher payments first pass
 * through a validation dialog, and the activity then returns RESULT_OK.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.receiver.MyBroadcastReceiver;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialogo para finalizar un servicio de taxi
 * 
 */
@SuppressWarnings("unused")
public class FinishTaxiServiceActivity extends AppCompatActivity {
	/**
	 * Because this field has the class's own name, every Controller.xxx call below goes to this
	 * instance (a variable takes precedence over a type in an ambiguous name). It is created in
	 * onCreate before any use.
	 */
	private Controller Controller;
	private TextView mTextCost;
	private Button mButtonContinue;
	private Button mButtonCancel;
	private ImageView mButtonBack;
	/**
	 * Indica si el activity está enlazado con el servicio de socket
	 */
	boolean mServiceBound = false;
	/**
	 * Servicio de socket
	 */
	private SocketService mSocketService;
	/**
	 * Base de datos interna para tabla de caché
	 */
	private SQLiteHelper mSQLHelper;
	/**
	 * Parámetro que almacena el valor de la tarifa del taximetro
	 */
	private double mInitialCost = 0L;
	/**
	 * Running total that is shown on screen and reported. It starts at the tariff clamped to the
	 * minimum, and each surcharge checkbox changes it.
	 */
	private double mTotalCost = 0.0;
	/**
	 * One saved total shared by the "replace" and "hour" operations, so that unchecking them can
	 * restore the previous total.
	 */
	private double mTotalCostTemp = 0.0;
	/**
	 * Sum of the active "plus" surcharges, kept in step with mTotalCost by the checkbox listener.
	 */
	private double mTotalSurcharge = 0.0;
	/**
	 * Sum of the active "subtract" discounts, kept in step with mTotalCost by the checkbox
	 * listener.
	 */
	private double mTotalDiscount = 0.0;
	private double mFlagPull = 0L;
	private double mMinimumCost = 0L;
	private double mSurchargeByHour = 0L;

	private String mHourStartSurcharge = "";
	private String mHourEndSurcharge = "";
	private Boolean isTodayHoliday = false;
	private Boolean isTomorrowHoliday = false;
	private CheckBox mCheckBoxCall;
	private CheckBox mCheckBoxMessage;
	private CheckBox mCheckBoxByHour;
	private CheckBox mCheckBoxNight;

	private CheckBox mCheckBoxHoliday;
	private CheckBox mCheckBoxAirport;
	/**
	 * Indica si la moneda tiene decimales.
	 */
	private Boolean mCurrencyDecimals = false;

	private String mLoginDate = "";
	private String mServiceStartDate = "";
	Date mCurrentDate = null;
	Date mLastDate = null;
	/**
	 * Trip start and current time in epoch milliseconds. resolveOperand and the "hour" operation
	 * subtract them to get the elapsed trip time.
	 */
	long mStartTimeMillis = 0;
	long mCurrentTimeMillis = 0;
	private String mOriginalVoucherBillingMode;
	/**
	 * Liquidation sent back through Controller. updateJsonTaximeterValues rebuilds it from scratch
	 * on every accept.
	 */
	JSONObject mJsonLiquidation = new JSONObject();
	JSONArray mJsonSurcharges = new JSONArray();
	/**
	 * These five lists are parallel: index i in each refers to the same surcharge row inflated in
	 * onCreate, and rows are added to all five together.
	 */
	private List<CheckBox> listSurchargeCheckbox = new ArrayList<CheckBox>();
	private List<EditText> listSurchargeEditTextPrice = new ArrayList<EditText>();
	private List<String> listSurchargeOperation = new ArrayList<String>();
	private List<EditText> listSurchargeEditTextId = new ArrayList<EditText>();
	private List<JSONArray> listSurchargeExcludeJsonArray = new ArrayList<JSONArray>();
	
	private MyBroadcastReceiver mMyReceiver;
	
	private JSONArray tagsJsonArray;
	
	/**
	 * Parsed copy of Controller's surcharge and discount list, filled in onCreate.
	 */
	JSONArray mJsonTaximeterSurcharges = new JSONArray();

	/**
	 * Captura el click del botón cancelar
	 */
	class CancelFinishServiceClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Vibración de una décima de segundo
			Vibrator vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 100 ms. finish() then closes without setResult, so the caller receives
			// RESULT_CANCELED.
			vibratorService.vibrate(100);
			finish();
		}

	}

	/**
	 * Captura el click del botón aceptar
	 */
	class FinishServiceClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Vibración de una décima de segundo
			Vibrator vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibratorService.vibrate(100);

			// Must run first so that mJsonLiquidation reflects the checkboxes checked right now
			// before it is stored or handed to the voucher dialog.
			updateJsonTaximeterValues();
			if (mTotalCost > 0) {

			}

			// 2: pago con vale
			if (Controller.getServicePaymentModeCode() == 2) {
				// Voucher payment does not finish here. The dialog stores the results and finishes
				// only after its fields pass validation.
				requestVoucherInformation();
			} else {
				// Stores the liquidation and totals in Controller for the caller, which is sent
				// back to with the original intent and RESULT_OK.
				Controller.setJsonObjectLiquidation(mJsonLiquidation.toString());
				Controller.setTripSurcharge(mTotalSurcharge);
				Controller.setTripDiscount(mTotalDiscount);
				Controller.setTripCost(mTotalCost);
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
			}
		}

	}

	/**
	 * Shows a dialog that displays mTotalCost formatted as currency and asks for voucher details,
	 * with the recipient prefilled from the scheduled applicant name. Cancel only dismisses the
	 * dialog, leaving the activity open.
	 */
	private void requestVoucherInformation() {
		String voucherValueMeasure = getString(R.string.txt_finish_taxi_service_costo);
		String voucherValue = String.valueOf(mTotalCost);

		final android.view.View promptView = android.view.View.inflate(FinishTaxiServiceActivity.this,
				R.layout.dialog_taxi_service_voucher_information, null);
		final AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(
				FinishTaxiServiceActivity.this, com.mibenix.taxiseguro.taxsur.driver.R.style.AlertDialogDateTimeCustom))
				.create();

		TextView voucherMeasure = (TextView) promptView.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.voucher_value_measure);
		TextView voucherCost = (TextView) promptView.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.voucher_value);
		voucherMeasure.setText(voucherValueMeasure);
		voucherCost.setText(Utils.double2Currency(Double.valueOf(voucherValue)));

		final EditText editTextVoucherRecipient = (EditText) promptView
				.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.voucher_recipient);
		editTextVoucherRecipient.setText(Controller.getScheduledServiceApplicantName());
		promptView.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.btn_enter_voucher)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EditText editText = null;
						boolean cancel = false;

						EditText editTextVoucher = (EditText) promptView
								.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.voucher);
						EditText editTextVoucherCompany = (EditText) promptView
								.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.voucher_company);
						EditText editTextVoucherPassword = (EditText) promptView
								.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.voucher_password);

						String voucher = editTextVoucher.getText().toString();
						String voucherCompany = editTextVoucherCompany.getText().toString();
						String voucherPassword = editTextVoucherPassword.getText().toString();
						String voucherRecipient = editTextVoucherRecipient.getText().toString();

						// The password needs at least 2 non-blank characters. The next check can
						// overwrite this error message on the same field.
						if (TextUtils.isEmpty(voucherPassword.trim()) || voucherPassword.trim().length() < 2) {
							editTextVoucherPassword
									.setError(getString(R.string.taxi_service_error_voucher_password));
							editText = editTextVoucherPassword;
							cancel = true;
						}
						// The comparison ignores case. For example, "ab12" matches a stored
						// "AB12".
						if (!TextUtils.equals(voucherPassword.toUpperCase(),
								Controller.getVoucherPassword().toUpperCase())) {
							editTextVoucherPassword
									.setError(getString(R.string.taxi_service_error_wrong_voucher_password));
							editText = editTextVoucherPassword;
							cancel = true;
						}

						// The recipient needs at least 3 characters after trimming. This check
						// runs last, so when several fields fail, this field is the one that
						// receives focus.
						if (TextUtils.isEmpty(voucherRecipient.trim()) || voucherRecipient.trim().length() < 3) {
							editTextVoucherRecipient
									.setError(getString(R.string.taxi_service_error_voucher_recipient));
							editText = editTextVoucherRecipient;
							cancel = true;
						}

						if (cancel) {
							editText.requestFocus();
						} else {
							alert.dismiss();
							// Stores the same values as the non-voucher path in
							// FinishServiceClickListener, plus the recipient name that was
							// entered.
							Controller.setJsonObjectLiquidation(mJsonLiquidation.toString());
							Controller.setTripSurcharge(mTotalSurcharge);
							Controller.setTripDiscount(mTotalDiscount);
							Controller.setTripCost(mTotalCost);

							Controller.setScheduledServiceApplicantName(voucherRecipient);

							Intent intent = getIntent();
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});

		promptView.findViewById(com.mibenix.taxiseguro.taxsur.driver.R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		alert.setView(promptView);
		alert.show();
	}

	/**
	 * Define Acciones del Servicio de Socket
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		// Saves the bound SocketService instance. mServiceBound stays false until this callback
		// arrives, so onDestroy unbinds only after a real connection.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Obtiene la instancia del servicio que permite utilizar los
			// metodos del servicio
			SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
			mSocketService = binder.getService();
			mServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}

	};

	/**
	 * Re-reads the surcharge list from Controller and evaluates every price again, so formulas see
	 * the time values set in onCreate. Only entries whose checkbox is found and checked, and whose
	 * price is nonzero, go into mJsonSurcharges. An entry that fails to parse is skipped on its
	 * own without stopping the loop.
	 */
	private void updateJsonTaximeterValues() {
		mJsonLiquidation = new JSONObject();
		mJsonSurcharges = new JSONArray();
		String paramTaximeterSurchargesAndDiscount = Controller.getTaximeterSurchargesAndDiscount();
		JSONArray jsonTaximeterSurchargesAndDiscount = null;
		try {
			jsonTaximeterSurchargesAndDiscount = new JSONArray(paramTaximeterSurchargesAndDiscount);
			if (jsonTaximeterSurchargesAndDiscount != null) {
				for (int i = 0; i < jsonTaximeterSurchargesAndDiscount.length(); i++) {
					try {
						JSONObject jsonSurcharge = jsonTaximeterSurchargesAndDiscount.getJSONObject(i);
						String price = jsonSurcharge.getString("price");
						double dblPriceOperation = 0;
						if (Utils.isNumeric(price)) {
							dblPriceOperation = Double.valueOf(price);
						} else {
							try {
								JSONObject json = new JSONObject(price);
								dblPriceOperation = makeOperationJSON(json);
							} catch (JSONException e) {
								dblPriceOperation = 0;
								e.printStackTrace();
							}
						}
						// The lookup works because onCreate gave each surcharge checkbox the
						// entry's id as its view id. Entries with no inflated row give null here.
						CheckBox checkbox = (CheckBox) findViewById(jsonSurcharge.getInt("id"));
						if (dblPriceOperation != 0 && checkbox != null && checkbox.isChecked()) {
							jsonSurcharge.remove("price");
							// Replaces the price, which may be a formula, with the evaluated
							// number, so the liquidation carries plain amounts.
							jsonSurcharge.put("price", dblPriceOperation);

							mJsonSurcharges.put(jsonSurcharge);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// tripCost is the current total. distance, time and units are always written as 0 in this
		// liquidation.
		try {
			mJsonLiquidation.put("tripCost", mTotalCost);
			mJsonLiquidation.put("distance", 0);
			mJsonLiquidation.put("time", 0);
			mJsonLiquidation.put("units", 0);
			mJsonLiquidation.put("surchargesAndDiscount", mJsonSurcharges);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arithmetic operators combine number1 and number2. Comparison operators compare number1 with
	 * number2 and return number3 when the comparison holds, otherwise number4. For example, (5, 3,
	 * 100, 0, ">") gives 100. Division by zero and any unknown operator both give 0.
	 */
	double applyOperation(double dblNumber1, double dblNumber2, double dblNumber3, double dblNumber4, String operation) {
		double dblNumberResult = 0;
		if (TextUtils.equals(operation, "+")) {
			dblNumberResult = dblNumber1 + dblNumber2;
		} else if (TextUtils.equals(operation, "-")) {
			dblNumberResult = dblNumber1 - dblNumber2;
		} else if (TextUtils.equals(operation, "*")) {
			dblNumberResult = dblNumber1 * dblNumber2;
		} else if (TextUtils.equals(operation, "/")) {
			if (dblNumber2 != 0) {
				dblNumberResult = dblNumber1 / dblNumber2;
			} else {
				dblNumberResult = 0;
			}
		} else if (TextUtils.equals(operation, ">")) {
			if (dblNumber1 > dblNumber2) {
				dblNumberResult = dblNumber3;
			} else {
				dblNumberResult = dblNumber4;
			}
		} else if (TextUtils.equals(operation, ">=")) {
			if (dblNumber1 >= dblNumber2) {
				dblNumberResult = dblNumber3;
			} else {
				dblNumberResult = dblNumber4;
			}
		} else if (TextUtils.equals(operation, "<")) {
			if (dblNumber1 < dblNumber2) {
				dblNumberResult = dblNumber3;
			} else {
				dblNumberResult = dblNumber4;
			}
		} else if (TextUtils.equals(operation, "<=")) {
			if (dblNumber1 <= dblNumber2) {
				dblNumberResult = dblNumber3;
			} else {
				dblNumberResult = dblNumber4;
			}
		} else if (TextUtils.equals(operation, "==")) {
			if (dblNumber1 == dblNumber2) {
				dblNumberResult = dblNumber3;
			} else {
				dblNumberResult = dblNumber4;
			}
		} else if (TextUtils.equals(operation, "!=")) {
			if (dblNumber1 != dblNumber2) {
				dblNumberResult = dblNumber3;
			} else {
				dblNumberResult = dblNumber4;
			}
		} else {
			dblNumberResult = 0;
		}
		Log.e("Operation", String.valueOf(dblNumber1) + " " + operation + " " + String.valueOf(dblNumber2) + " = "
				+ String.valueOf(dblNumberResult));
		return dblNumberResult;
	}

	/**
	 * Turns a formula token into a number. Named tokens read the minimum fare, the time-fraction
	 * cost or the elapsed trip time, numeric strings are parsed, and anything else gives 0. The
	 * time units use long division before conversion: with 6,330,000 ms elapsed, minutes is 105
	 * and hours is 1, not 1.75.
	 */
	double resolveOperand(String item) {
		double result = 0;
		if (TextUtils.equals(item, "precio_minimo")) {
			result = mMinimumCost;
		} else if (TextUtils.equals(item, "costo_fraccion_tiempo")) {
			result = mSurchargeByHour;
		} else if (TextUtils.equals(item, "hours")) {
			result = (mCurrentTimeMillis - mStartTimeMillis) / 1000 / 60 / 60;
		} else if (TextUtils.equals(item, "minutes")) {
			result = (mCurrentTimeMillis - mStartTimeMillis) / 1000 / 60;
		} else if (TextUtils.equals(item, "seconds")) {
			result = (mCurrentTimeMillis - mStartTimeMillis) / 1000;
		} else if (TextUtils.equals(item, "milliseconds")) {
			result = (mCurrentTimeMillis - mStartTimeMillis);
		} else if (Utils.isNumeric(item)) {
			try {
				result = Double.parseDouble(item);
			} catch (Exception e) {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Evaluates a formula object of the form {"operacion", "numero1".."numero4", "funcion",
	 * "decimales"}. Each operand can itself be a formula object, so evaluation recurses to any
	 * depth. For example, {"operacion":">", "numero1":"hours", "numero2":"2",
	 * "numero3":"precio_minimo", "numero4":"0"} gives the minimum fare only after 3 or more whole
	 * hours.
	 */
	public double makeOperationJSON(JSONObject json) {
		double result = 0;
		String operacion = "";
		try {
			operacion = json.getString("operacion");
		} catch (Exception e) {
			operacion = "";
		}
		String funcion = "";
		try {
			funcion = json.getString("funcion");
		} catch (Exception e) {
			funcion = "";
		}
		// When "decimales" is absent, rounding goes to 0 decimals.
		int decimales = 0;
		try {
			decimales = json.getInt("decimales");
		} catch (Exception e) {

		}

		double dblNumero1 = 0.0;
		double dblNumero2 = 0.0;
		double dblNumero3 = 0.0;
		double dblNumero4 = 0.0;
		JSONObject jsonNumero1 = null;
		JSONObject jsonNumero2 = null;
		JSONObject jsonNumero3 = null;
		JSONObject jsonNumero4 = null;
		String strNumero1 = "0";
		String strNumero2 = "0";
		String strNumero3 = "0";
		String strNumero4 = "0";

		// getJSONObject throws when the operand is a string, so the catch falls back to reading it
		// as a token. A missing operand becomes the token "0".
		try {
			jsonNumero1 = json.getJSONObject("numero1");
			dblNumero1 = makeOperationJSON(jsonNumero1);
		} catch (Exception e) {
			try {
				strNumero1 = json.getString("numero1");
			} catch (JSONException e1) {
				strNumero1 = "0";
			}
			dblNumero1 = resolveOperand(strNumero1);
		}
		try {
			jsonNumero2 = json.getJSONObject("numero2");
			dblNumero2 = makeOperationJSON(jsonNumero2);
		} catch (Exception e) {
			try {
				strNumero2 = json.getString("numero2");
			} catch (JSONException e1) {
				strNumero2 = "0";
			}
			dblNumero2 = resolveOperand(strNumero2);
		}
		try {
			jsonNumero3 = json.getJSONObject("numero3");
			dblNumero3 = makeOperationJSON(jsonNumero3);
		} catch (Exception e) {
			try {
				strNumero3 = json.getString("numero3");
			} catch (JSONException e1) {
				strNumero3 = "0";
			}
			dblNumero3 = resolveOperand(strNumero3);
		}
		try {
			jsonNumero4 = json.getJSONObject("numero4");
			dblNumero4 = makeOperationJSON(jsonNumero4);
		} catch (Exception e) {
			try {
				strNumero4 = json.getString("numero4");
			} catch (JSONException e1) {
				strNumero4 = "0";
			}
			dblNumero4 = resolveOperand(strNumero4);
		}
		result = applyOperation(dblNumero1, dblNumero2, dblNumero3, dblNumero4, operacion);

		// "round" rounds to decimales places. "floor" casts to int, which truncates toward zero
		// (-2.7 becomes -2). Any other function leaves the result unchanged.
		if (TextUtils.equals(funcion, "round")) {
			result = Utils.round(result, decimales);
		} else if (TextUtils.equals(funcion, "floor")) {
			result = (int)result;
		}

		return result;
	}

	/**
	 * Manejador del botón atrás
	 */
	@Override
	public void onBackPressed() {
		// Sets an explicit cancel result before the default back handling closes the activity.
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	/**
	 * Define las acciones en la creación del activity
	 * 
	 * @param savedInstanceState
	 *            Instancia con los datos almacenados durante el ciclo de vida
	 *            del activity
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_taxi_service);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.action_bar, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(v);
		mButtonBack = (ImageView) v.findViewById(R.id.imageViewBack);
		mButtonBack.setVisibility(View.VISIBLE);
		// The action bar back arrow finishes without setResult, which also yields RESULT_CANCELED.
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Controller = new Controller(getApplicationContext());
		mSQLHelper = new SQLiteHelper(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		}
		mOriginalVoucherBillingMode = Controller.getVoucherBillingMode();
		mFlagPull = Controller.getFlagPullMoney();
		mMinimumCost = Controller.getTarifaMinima();
		mCurrencyDecimals = Controller.hasMonedaConDecimales();
		mInitialCost = extras.getDouble(AppSettings.KEY_TARIFF_VALUE);
		// Clamps the total to the minimum fare. For example, a tariff of 3500 with a minimum of
		// 4000 starts the total at 4000.
		mTotalCost = mInitialCost;
		if (mTotalCost < mMinimumCost) {
			mTotalCost = mMinimumCost;
		}

		mTextCost = (TextView) findViewById(R.id.textViewTariff);
		mButtonContinue = (Button) findViewById(R.id.buttonContinue);
		mButtonCancel = (Button) findViewById(R.id.buttonCancel);

		mHourStartSurcharge = Controller.getHoraInicioRecargo();
		mHourEndSurcharge = Controller.getHoraFinRecargo();

		mServiceStartDate = Controller.getPassengerPickupTime();
		// Price formulas below read the elapsed trip time, so both of its ends are set first.
		mCurrentTimeMillis = Utils.currentDateTime().getTime();
		try {
			// The pickup time must match "yyyy-MM-dd HH:mm:ss". If it fails to parse,
			// mStartTimeMillis keeps its previous value.
			mStartTimeMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mServiceStartDate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		LinearLayout linearLayoutSurchargeList = (LinearLayout) findViewById(R.id.linearLayoutSurchargeList);
		String paramTaximeterSurchargesAndDiscount = Controller.getTaximeterSurchargesAndDiscount();
		Log.e("surchargesAndDiscount", paramTaximeterSurchargesAndDiscount);
		JSONArray jsonTaximeterSurchargesAndDiscount = null;
		try {
			// Kept in mJsonTaximeterSurcharges. Each entry needs id, identification, operation,
			// name, price and exclude, and if any of them is missing, that entry is skipped with
			// the exception logged.
			mJsonTaximeterSurcharges = new JSONArray(paramTaximeterSurchargesAndDiscount);
			jsonTaximeterSurchargesAndDiscount = mJsonTaximeterSurcharges;
			if (jsonTaximeterSurchargesAndDiscount != null) {
				for (int i = 0; i < jsonTaximeterSurchargesAndDiscount.length(); i++) {
					try {
						JSONObject jsonSurcharge = jsonTaximeterSurchargesAndDiscount.getJSONObject(i);
						String id = jsonSurcharge.getString("id");
						String identification = jsonSurcharge.getString("identification");
						String operation = jsonSurcharge.getString("operation");
						String name = jsonSurcharge.getString("name");
						String price = jsonSurcharge.getString("price");
						double dblPriceOperation = 0;
						if (Utils.isNumeric(price)) {
							dblPriceOperation = Double.valueOf(price);
						} else {
							try {
								JSONObject json = new JSONObject(price);
								dblPriceOperation = makeOperationJSON(json);
							} catch (JSONException e) {
								dblPriceOperation = 0;
								e.printStackTrace();
							}
						}
						// exclude should be a JSON array of surcharge ids to disable while this
						// one is checked. Unparseable text leaves an empty array.
						String exclude = jsonSurcharge.getString("exclude");
						JSONArray jsonExclude = new JSONArray();
						try {
							jsonExclude = new JSONArray(exclude);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Rows are created only for nonzero prices. This also guarantees that the
						// "multiply" undo below never divides by zero.
						if (dblPriceOperation != 0) {
							LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
							View layout = inflater.inflate(R.layout.layout_surcharge_checkbox_form, null, false);

							EditText editTextSurchargeId = (EditText) layout
									.findViewById(R.id.editTextSurchargeId);
							TextView textViewSurchargeName = (TextView) layout
									.findViewById(R.id.textViewSurchargeName);
							EditText editTextSurchargePrice = (EditText) layout
									.findViewById(R.id.editTextSurchargePrice);
							CheckBox checkBoxSurchargeId = (CheckBox) layout
									.findViewById(R.id.checkBoxSurchargeId);

							// The view id is set to the surcharge id so that findViewById can
							// reach this checkbox from exclusion lists and from
							// updateJsonTaximeterValues.
							checkBoxSurchargeId.setId(Integer.valueOf(id));
							textViewSurchargeName.setText(name);
							editTextSurchargeId.setText(id);

							// The evaluated price is written into the row's price field, and the
							// loop below reads this text back to get each checkbox's amount.
							editTextSurchargePrice.setText(String.valueOf(dblPriceOperation));

							listSurchargeEditTextId.add(editTextSurchargeId);
							listSurchargeOperation.add(operation);
							listSurchargeEditTextPrice.add(editTextSurchargePrice);
							listSurchargeExcludeJsonArray.add(jsonExclude);
							listSurchargeCheckbox.add(checkBoxSurchargeId);

							linearLayoutSurchargeList.addView(layout);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray jsonArrayTaximeterSurchargesandDiscount = new JSONArray();
		// Attaches a toggle listener to each row, capturing that row's price, operation and
		// exclusion list as finals.
		for (int i = 0; i < listSurchargeEditTextId.size(); i++) {
			EditText editTextSurchargePrice = listSurchargeEditTextPrice.get(i);
			final CheckBox checkBoxSurchargeId = listSurchargeCheckbox.get(i);
			int surchargeId = checkBoxSurchargeId.getId();
			String price = editTextSurchargePrice.getText().toString();
			double dblPriceOperation = 0;
			if (Utils.isNumeric(price)) {
				dblPriceOperation = Double.valueOf(price);
			} else {
				try {
					JSONObject json = new JSONObject(price);
					dblPriceOperation = makeOperationJSON(json);
				} catch (JSONException e) {
					dblPriceOperation = 0;
					e.printStackTrace();
				}
			}

			final JSONArray jsonExclude = listSurchargeExcludeJsonArray.get(i);
			final String operation = listSurchargeOperation.get(i);
			final double dblPriceOperationFinal = dblPriceOperation;
			checkBoxSurchargeId.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking applies the operation and disables the excluded checkboxes.
					// Unchecking reverses both. For example, with a total of 10000, checking a
					// "plus" of 2000 gives 12000 with a surcharge of 2000, and unchecking returns
					// to 10000 with a surcharge of 0.
					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						if (jsonExclude != null) {
							for (int j = 0; j < jsonExclude.length(); j++) {
								try {
									int id = jsonExclude.getInt(j);
									CheckBox checkbox = (CheckBox) findViewById(id);
									if (checkbox != null) {
										checkbox.setEnabled(false);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// "replace" saves the current total before overwriting it, and the
						// unchecked branch restores it from mTotalCostTemp.
						if (TextUtils.equals(operation, "replace")) {
							mTotalCostTemp = mTotalCost;
							mTotalCost = dblPriceOperationFinal;
						} else if (TextUtils.equals(operation, "plus")) {
							mTotalCost += dblPriceOperationFinal;
							mTotalSurcharge += dblPriceOperationFinal;
						} else if (TextUtils.equals(operation, "subtract")) {
							mTotalCost -= dblPriceOperationFinal;
							mTotalDiscount += dblPriceOperationFinal;
						} else if (TextUtils.equals(operation, "hour")) {
							// Saves the total so that unchecking "hour" restores it from
							// mTotalCostTemp.
							mTotalCostTemp = mTotalCost;
							mTotalCost = (int) ((mCurrentTimeMillis - mStartTimeMillis) / 1000 / 60 / 60 + 1) * dblPriceOperationFinal;
							if (mTotalCost < mMinimumCost) {
								mTotalCost = mMinimumCost;
							}
							mTotalCost = dblPriceOperationFinal;
							Toast.makeText(getApplicationContext(),
									"Sólo se está aplicando el recargo por hora.",
									Toast.LENGTH_LONG).show();
						} else if (TextUtils.equals(operation, "multiply")) {
							// "multiply" scales the whole running total, and unchecking divides by
							// the same nonzero factor. For example, 10000 × 1.5 gives 15000, and
							// dividing returns 10000.
							mTotalCost *= dblPriceOperationFinal;
						}
						// Refreshes the on-screen total after every toggle.
						updateTotal(mTotalCost);
					} else {
						if (jsonExclude != null) {
							for (int j = 0; j < jsonExclude.length(); j++) {
								try {
									int id = jsonExclude.getInt(j);
									CheckBox checkbox = (CheckBox) findViewById(id);
									if (checkbox != null) {
										checkbox.setEnabled(true);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						if (TextUtils.equals(operation, "replace")) {
							mTotalCost = mTotalCostTemp;
						} else if (TextUtils.equals(operation, "plus")) {
							mTotalCost -= dblPriceOperationFinal;
							mTotalSurcharge -= dblPriceOperationFinal;
						} else if (TextUtils.equals(operation, "subtract")) {
							mTotalCost += dblPriceOperationFinal;
							mTotalDiscount -= dblPriceOperationFinal;
						}
						if (TextUtils.equals(operation, "hour")) {
							mTotalCost = mTotalCostTemp;
						} else if (TextUtils.equals(operation, "multiply")) {
							mTotalCost /= dblPriceOperationFinal;
						}
						updateTotal(mTotalCost);
					}
				}
			});
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		String todayDate = simpleDateFormat.format(today);

		String localHourStartSurcharge = "";
		try {
			localHourStartSurcharge = mHourStartSurcharge.split(":")[0];
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}

		String localHourEndSurcharge = "";
		try {
			localHourEndSurcharge = mHourEndSurcharge.split(":")[0];
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}

		String localHourStart = "";
		try {
			localHourStart = mServiceStartDate.split(" ")[1].split(":")[0];
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e1) {
			e1.printStackTrace();
		}

		// Replaces both time bounds with whole-second values. Price formulas above were already
		// evaluated, but later "hour" clicks and updateJsonTaximeterValues read these values.
		SimpleDateFormat simpleDateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = simpleDateFormatFull.format(today);
		try {
			mCurrentDate = simpleDateFormatFull.parse(currentDate);
			mCurrentTimeMillis = mCurrentDate.getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		try {
			mStartTimeMillis = simpleDateFormatFull.parse(mServiceStartDate).getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		String hourCurrent = null;
		try {
			hourCurrent = currentDate.split(" ")[1].split(":")[0];
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
		int localHourStartSurchargeInt = 0;
		int localHourStartInt = 0;
		int localHourEndSurchargeInt = 0;
		try {
			localHourStartInt = Integer.valueOf(localHourStart);
			localHourStartSurchargeInt = Integer.valueOf(localHourStartSurcharge);
			localHourEndSurchargeInt = Integer.valueOf(localHourEndSurcharge);
		} catch (Exception e) {
			localHourEndSurchargeInt = 0;
		}
		int surchargeIntervalHoursStart = (24 - localHourStartSurchargeInt);
		int surchargeIntervalHoursWorkDay = localHourEndSurchargeInt;
		int surchargeIntervalHoursEnd = 24;
		int surchargeIntervalHours = surchargeIntervalHoursStart + surchargeIntervalHoursWorkDay
				+ surchargeIntervalHoursEnd;

		// Verifica que la hora del servicio este dentro del horario de recargo
		if (localHourStartInt <= localHourEndSurchargeInt) {
			localHourStartInt += localHourStartSurchargeInt;
		}

		// Shows the starting total before any checkbox changes it.
		updateTotal(mTotalCost);

		// Displays the total in a digital-style font loaded from the app assets.
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Digital.otf");
		mTextCost.setTypeface(type);

		mMyReceiver = new MyBroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK)) {
					Bundle extras = intent.getExtras();
					int serviceState = extras.getInt(AppSettings.KEY_SERVICE_STATE);
					Log.e("FINISH TAXI SERVICE ACK", "YES");
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppSettings.BROADCAST_TAXI_SERVICE_FINISHED_ACK);
		// Registered with a permission, so only broadcasts from senders holding
		// BROADCAST_PERMISSION are delivered. It is unregistered in onDestroy.
		registerReceiver(mMyReceiver, filter, AppSettings.BROADCAST_PERMISSION, null);

		// Creación de los listeners
		mButtonContinue.setOnClickListener(new FinishServiceClickListener());
		mButtonCancel.setOnClickListener(new CancelFinishServiceClickListener());

	}

	/**
	 * Define las acciones al destruir el activity
	 */
	@Override
	protected void onDestroy() {

		// Desenlazar
		if (mServiceBound) {
			// Unbinds only when onServiceConnected has set the flag. The flag is cleared so that a
			// second call is skipped.
			unbindService(mConnection);
			mServiceBound = false;
		}
		
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mMyReceiver);

		super.onDestroy();
	}

	/**
	 * Define las acciones al interrumpir el activity
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the activityResumed call in onResume, so the application is told whether
		// this screen is in the foreground.
		MyApplication.activityPaused();
	}

	/**
	 * Define las acciones al reanudar el activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
	}

	/**
	 * Define las acciones al comenzar el activity
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Vincular el activity con el servicio de socket
		Intent serviceIntent = new Intent(this, SocketService.class);
		// Flag 0 means binding does not create SocketService, so onServiceConnected fires only if
		// the service already exists or starts later.
		bindService(serviceIntent, mConnection, 0);
	}

	/**
	 * Actualiza el total a pagar por el pasajero.
	 * 
	 * @param total
	 *            Total a pagar.
	 */
	public void updateTotal(double total) {
		// Uses the default locale's grouping and decimal signs. With TRIP_MODE on, two decimals
		// are always shown, otherwise none. NumberFormat rounds half-even, so 12345.5 shows as
		// 12,346 in a US locale and 12344.5 as 12,344.
		NumberFormat formatter = NumberFormat.getNumberInstance();
		if (AppSettings.TRIP_MODE) {
			formatter.setMaximumFractionDigits(2);
			formatter.setMinimumFractionDigits(2);
		} else {
			formatter.setMaximumFractionDigits(0);
			formatter.setMinimumFractionDigits(0);
		}
		String mTotalString = formatter.format(total);

		mTextCost.setText(mTotalString);
	}
}
