/*
 * Shows the stored trip cost and lets the driver confirm payment as electronic or cash, or pass
 * the trip to another installed app. A payment button first stores its mode in a field, then
 * confirmPayment posts that mode with the ids held by the controller object. The numeric code in
 * the server's JSON reply picks what happens next. Codes 1 and 6 update the controller, finish the
 * service and open either the passenger-rating screen or the dashboard. Codes 2 to 5 show a dialog
 * and keep this screen open. Any other code, and every transport failure, leaves the screen
 * unchanged.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*Esta activity se cierra una vez que el servidor confirma el pago*/
public class PaymentConfirmationActivity extends AppCompatActivity {

    /**
     * This field has the same name as its type. Inside this class, every call written as
     * Controller.x() therefore goes through this instance, because Java picks the variable over
     * the type when a name could mean either. It supplies the trip cost and the ids sent to the
     * server, and it receives the state changes after a successful confirmation.
     */
    private Controller Controller;

    private TextView mTextTripCost;
    private ImageView mButtonBack;

    /**
     * Stays empty until a payment button sets it. The electronic button stores "3" and the cash
     * button stores "1". confirmPayment sends the current value unchanged as id_payment_mode.
     */
    private String paymentMode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean("night_mode_checkbox", false)) {
            // Set the night layout to use
            setContentView(R.layout.activity_payment_confirmation);
        } else {
            // Set the day layout to use
            setContentView(R.layout.activity_payment_confirmation);
        }


        // Custom Actionbar
        View actionBar = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBar);

        // Must be created before the trip cost is read below. It is built from the application
        // context rather than the activity.
        Controller = new Controller(getApplicationContext());

        // Loads the digital-style font from the app's assets for the cost display. The call fails
        // with a runtime exception if the asset is absent.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Digital.otf");

        mTextTripCost = (TextView) findViewById(R.id.textViewTripCost);
        mTextTripCost.setTypeface(typeFace);
        // A cost of zero or below skips the formatting step. The text and its visibility then stay
        // as the layout defines them.
        Double tripCost = Controller.getTripCost();
        if (tripCost > 0) {
            updateTotal(tripCost);
            mTextTripCost.setVisibility(View.VISIBLE);
        }

        //************************** SET ON CLICK LISTENER'S *****************************************

        findViewById(R.id.buttonConfirmElectronicPayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The mode is stored before the call because confirmPayment reads it from the
                // field when building the request.
                paymentMode = "3";
                confirmPayment();
            }
        });

        findViewById(R.id.buttonConfirmCashPayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends the same request as the electronic button; only the id_payment_mode value
                // differs.
                paymentMode = "1";
                confirmPayment();
            }
        });

        findViewById(R.id.buttonCallTaxiPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hands the trip over to an external app instead of contacting the server.
                callTaxiPos();

            }
        });

    }

    //************************** METODOS INTERNOS ************************************************

    private void callTaxiPos(){
        // Joins cost and service id with "!" as the separator. For example, a cost of 12.5 and a
        // service id of 34 give "12.5!34".
        String data = (String.valueOf(Controller.getTripCost()) + "!" + String.valueOf(Controller.getServiceId()));

        PackageManager manager = getPackageManager();
        // Returns null when that package is not installed or has no launcher activity. In that
        // case nothing starts and the driver sees no message.
        Intent i = manager.getLaunchIntentForPackage("com.esb.taximpos");
        if (i != null) {
            // NEW_TASK opens the other app in its own task rather than on top of this screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("data",data);
            startActivity(i);
        }
    }

    private void confirmPayment() {
        // A new client is built on each tap, so every tap sends a separate POST.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", String.valueOf(Controller.getUserId()));
        requestParams.add("vehicle_id", String.valueOf(Controller.getVehicleId()));
        // Both driver_id and user_id take the same value from getUserId.
        requestParams.add("driver_id", String.valueOf(Controller.getUserId()));
        requestParams.add("passenger_id", String.valueOf(Controller.getServiceClientId()));
        requestParams.add("service_id", String.valueOf(Controller.getServiceId()));
        // The raw double is sent, for example "12.5". It is not the two-decimal text shown on
        // screen.
        requestParams.add("trip_cost", String.valueOf(Controller.getTripCost()));
        requestParams.add("id_payment_mode", paymentMode);
        // The library delivers these callbacks on the thread that created the handler, here the UI
        // thread. That is what lets the branches below show dialogs and start activities directly.
        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/pConfirmTaxiServicePayment", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The three onFailure overloads cover a plain-text, JSON-array or JSON-object
                // error body. Each one only logs the body when present, so the driver gets no
                // feedback and can tap again.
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
                Log.e("Response: ", response.toString());
                try {
                    Intent dashboard;

                    // getInt throws a JSONException when "code" is missing or not numeric; the
                    // catch below only prints it. A code outside 1 to 6 matches no case and does
                    // nothing.
                    switch (response.getInt("code")) {

                        // Service finished, payment confirmed
                        case 1:

                            // Sets the vehicle state to 1 and clears the pending-payment flag
                            // before leaving the screen.
                            Controller.setVehicleStateCode(1);
                            Controller.setHasToConfirmPayment(false);

                            // The rating screen gets the service id, client id and client type as
                            // extras. The dashboard gets none.
                            if (Controller.canRatePassenger()) {

                                dashboard = new Intent(PaymentConfirmationActivity.this, RatePassengerActivity.class);
                                dashboard.setAction(Intent.CATEGORY_HOME);
                                dashboard.addCategory(Intent.CATEGORY_LAUNCHER);
                                dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                                // These extras are read from the controller before finishService
                                // runs, so they carry the values from before that call.
                                dashboard.putExtra(AppSettings.KEY_SERVICE_ID, Controller.getServiceId());
                                dashboard.putExtra(AppSettings.KEY_SERVICE_CLIENT_ID, Controller.getServiceClientId());
                                dashboard.putExtra(AppSettings.KEY_SERVICE_CLIENT_TYPE, Controller.getServiceClientType());
                            } else {
                                dashboard = new Intent(PaymentConfirmationActivity.this, DashboardActivity.class);
                                dashboard.setAction(Intent.CATEGORY_HOME);
                                dashboard.addCategory(Intent.CATEGORY_LAUNCHER);
                                dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                            }

                            Controller.finishService();
                            startActivity(dashboard);
                            // Codes 1 and 6 are the only paths that close this screen.
                            finish();
                            break;

                        // Service finished, payment confirmation flag is left untouched
                        case 6:

                            // Unlike code 1, this path does not call setHasToConfirmPayment, so
                            // that flag keeps its previous value.
                            Controller.setVehicleStateCode(1);

                            if (Controller.canRatePassenger()) {

                                dashboard = new Intent(PaymentConfirmationActivity.this, RatePassengerActivity.class);
                                dashboard.setAction(Intent.CATEGORY_HOME);
                                dashboard.addCategory(Intent.CATEGORY_LAUNCHER);
                                dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

                                dashboard.putExtra(AppSettings.KEY_SERVICE_ID, Controller.getServiceId());
                                dashboard.putExtra(AppSettings.KEY_SERVICE_CLIENT_ID, Controller.getServiceClientId());
                                dashboard.putExtra(AppSettings.KEY_SERVICE_CLIENT_TYPE, Controller.getServiceClientType());
                            } else {
                                // This dashboard intent is started with no action, category or
                                // flags, unlike the one built for code 1.
                                dashboard = new Intent(PaymentConfirmationActivity.this, DashboardActivity.class);
                            }

                            Controller.finishService();
                            startActivity(dashboard);
                            finish();
                            break;

                        case 4:

                            // Codes 4 and 5 both show the electronic-payment failure text. The
                            // dialog only dismisses itself and the screen stays open, so the
                            // driver can try again or choose another mode.
                            AlertDialog alertDialogElectronicPaymentFailed = new AlertDialog.Builder(new ContextThemeWrapper(PaymentConfirmationActivity.this, R.style.AlertDialogCustom)).create();
                            alertDialogElectronicPaymentFailed.setTitle(getString(R.string.payment_confirmation_alert_dialog_title_response));
                            alertDialogElectronicPaymentFailed.setMessage(getString(R.string.payment_confirmation_alert_dialog_confirm_electronic_payment_failed));
                            alertDialogElectronicPaymentFailed.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.payment_confirmation_alert_dialog_button_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialogElectronicPaymentFailed.dismiss();
                                }
                            });
                            alertDialogElectronicPaymentFailed.show();
                            break;

                        case 2:

                            // Codes 2 and 3 both show the cash-payment failure text, with the same
                            // dismiss-only button.
                            AlertDialog alertDialogCashPaymentFailed = new AlertDialog.Builder(new ContextThemeWrapper(PaymentConfirmationActivity.this, R.style.AlertDialogCustom)).create();
                            alertDialogCashPaymentFailed.setTitle(getString(R.string.payment_confirmation_alert_dialog_title_response));
                            alertDialogCashPaymentFailed.setMessage(getString(R.string.payment_confirmation_alert_dialog_confirm_cash_payment_failed));
                            alertDialogCashPaymentFailed.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.payment_confirmation_alert_dialog_button_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialogCashPaymentFailed.dismiss();
                                }
                            });
                            alertDialogCashPaymentFailed.show();
                            break;

                        case 5:

                            AlertDialog alertDialogElectronicPaymentFailedServiceIsAlreadyFinalized = new AlertDialog.Builder(new ContextThemeWrapper(PaymentConfirmationActivity.this, R.style.AlertDialogCustom)).create();
                            alertDialogElectronicPaymentFailedServiceIsAlreadyFinalized.setTitle(getString(R.string.payment_confirmation_alert_dialog_title_response));
                            // The message is the same as for code 4; only the variable name
                            // differs.
                            alertDialogElectronicPaymentFailedServiceIsAlreadyFinalized.setMessage(getString(R.string.payment_confirmation_alert_dialog_confirm_electronic_payment_failed));
                            alertDialogElectronicPaymentFailedServiceIsAlreadyFinalized.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.payment_confirmation_alert_dialog_button_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialogElectronicPaymentFailedServiceIsAlreadyFinalized.dismiss();
                                }
                            });
                            alertDialogElectronicPaymentFailedServiceIsAlreadyFinalized.show();
                            break;

                        case 3:

                            AlertDialog alertDialogCashPaymentFailedServiceIsAlreadyFinalized = new AlertDialog.Builder(new ContextThemeWrapper(PaymentConfirmationActivity.this, R.style.AlertDialogCustom)).create();
                            alertDialogCashPaymentFailedServiceIsAlreadyFinalized.setTitle(getString(R.string.payment_confirmation_alert_dialog_title_response));
                            // The message is the same as for code 2.
                            alertDialogCashPaymentFailedServiceIsAlreadyFinalized.setMessage(getString(R.string.payment_confirmation_alert_dialog_confirm_cash_payment_failed));
                            alertDialogCashPaymentFailedServiceIsAlreadyFinalized.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.payment_confirmation_alert_dialog_button_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialogCashPaymentFailedServiceIsAlreadyFinalized.dismiss();
                                }
                            });
                            alertDialogCashPaymentFailedServiceIsAlreadyFinalized.show();
                            break;

                    }

                } catch (JSONException error) {
                    // A malformed reply is only printed, and the screen stays as it was.
                    error.printStackTrace();
                } catch (Exception error) {
                    // Catches any other runtime failure in the branches above, such as an error
                    // from startActivity, so it does not reach the library's callback thread.
                    error.printStackTrace();
                }
            }

        });
    }

    //*************************** METODOS PUBLICOS ***********************************************

    public void updateTotal(double tripCost) {
        // Uses the device locale's number format with exactly two decimals and adds a "$" prefix.
        // For example, 1234.5 becomes "$1,234.50" in a US English locale, while other locales use
        // their own separators.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        String newTotal = nf.format(tripCost);
        mTextTripCost.setText("$" + newTotal);
    }

    //************************** ANULAR BOTON ATRAS **********************************************

    @Override
    public void onBackPressed() {
    }
}
