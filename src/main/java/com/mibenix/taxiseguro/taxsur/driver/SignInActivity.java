/*
 * Runs a driver's sign-in screen. On creation it asks for missing runtime permissions. A tap on
 * the log-in button first checks that GPS is on, then validates the form and posts the
 * credentials, with device, locale and time-zone details, to a vehicle-list endpoint whose reply
 * gives either an error code or a sign-in mode, the driver id and the driver's vehicles. These
 * decide whether the driver types a plate or picks one from a list, and the choice is appended to
 * the same RequestParams object and sent by signInDriver in a blocking request on a worker thread.
 * A successful second reply is stored through the Controller and routes to a terms screen, a
 * dashboard or a taximeter screen, starting two services first, with onActivityResult finishing
 * the terms path.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Installation;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.mibenix.taxiseguro.taxsur.driver.service.TaximeterService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {

    /**
     * Built in onCreate from the application context. signInDriver stores the log-in reply and
     * time through it and reads back the app mode and the terms flag, while onActivityResult
     * records that the terms were accepted.
     */
    Controller controller;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * showProgress makes one of these two views visible and the other gone. Every path that ends a
     * request therefore has to call showProgress(false) to give the form back.
     */
    private View mLoginFormView;
    private View mLoginStatusView;

    //login status views
    private TextView mLoginStatusMessageView;

    /**
     * Hold the raw field text from the latest attemptLogin call. Validation looks at trimmed
     * copies, but these untrimmed values are what go into the request.
     */
    private String mEmail;
    private String mPassword;

    /**
     * Fetched again on each GPS check, and the Boolean fields below keep the result of the most
     * recent check.
     */
    protected LocationManager locationManager;
    private Boolean isGPSEnabled = false;
    private Boolean isNetworkEnabled = false;

    /**
     * Tags the runtime permission request made from the dialog in onCreate. It is separate from
     * request code 1, which onActivityResult uses for the terms screen.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 123;

    /**
     * On API 23 or later, appends the permission to permissionList whenever it is not yet granted.
     * It returns false only when the permission is missing and the system says no rationale should
     * be shown, as for a permission never asked for or one the user told not to ask again. Granted
     * permissions, and every call below API 23, return true and add nothing. Callers use both
     * outputs: the list says what to request, the return value which names to announce.
     */
    private boolean addPermission(List<String> permissionList, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    private boolean isGPSActive(){
        // Reads the provider state fresh on every call. A user who switches GPS on in the settings
        // screen opened by turnOnGPS therefore passes the check on the next tap without reopening
        // this screen.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGPSEnabled;
    }

    private boolean isGPSNetworkActive() {
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        //Get the status of the Network Provider
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isNetworkEnabled;
    }

    /**
     * The Cancel button has no listener, so it only closes the dialog. In onCreate the permission
     * request is made solely from the OK listener passed in here.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancelar", null)
                .create()
                .show();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Changes view visibility, so it must run on the UI thread. That is why the HTTP callbacks
        // and signInDriver, which runs on a worker thread, wrap each call in runOnUiThread.
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById returns null for an id the layout lacks, so this layout must contain every
        // id looked up below before the casts and listener calls can work.
        setContentView(R.layout.activity_signin_taxiseguro);

        // The theme must provide a support action bar, since the result is used without a null
        // check.
        getSupportActionBar().hide();

        // Created before any click can happen; signInDriver and onActivityResult both depend on it
        // being set.
        controller = new Controller(getApplicationContext());

        mEmailView = (EditText) findViewById(R.id.textFieldLogin);
        mPasswordView = (EditText) findViewById(R.id.textFieldPassword);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        findViewById(R.id.buttonLogIn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With GPS off the tap only shows the settings dialog and no login starts. The
                // user has to tap again after enabling it, and isGPSActive is evaluated again
                // then.
                if (!isGPSActive()) {
                    turnOnGPS();
                } else
                    attemptLogin();
            }
        });

        findViewById(R.id.buttonCreateNewAccount).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInActivity.this, SignUpActivity.class);
                // Opens registration on top of this screen without finishing it, so back returns
                // here.
                startActivity(intent);
            }
        });

        findViewById(R.id.textViewForgotPassword).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInActivity.this, RecoverPasswordActivity.class);
                startActivity(intent);
            }
        });

        // Checking if necessary permissions have been granted.
        try {
            // The whole check runs only on API 23 and later. Any exception in it is caught and
            // ignored, so the screen still appears if a check throws. Nothing is requested until
            // the user presses OK in the dialog below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // permissionsToRequest collects every permission not yet granted.
                // deniedPermissionNames gets a readable name only for those where addPermission
                // returned false.
                List<String> permissionsToRequest = new ArrayList<>();
                List<String> deniedPermissionNames = new ArrayList<>();

                // Acceso Localización
                if (!addPermission(permissionsToRequest, Manifest.permission.ACCESS_FINE_LOCATION))
                    deniedPermissionNames.add("GPS");

                if (!addPermission(permissionsToRequest, Manifest.permission.CAMERA))
                    deniedPermissionNames.add("Cámara");

                if (!addPermission(permissionsToRequest, Manifest.permission.INTERNET))
                    deniedPermissionNames.add("Internet");

                if (!addPermission(permissionsToRequest, Manifest.permission.ACCESS_NETWORK_STATE))
                    deniedPermissionNames.add("Estado de la Red");

                // Fine and coarse location both report "GPS", so the message can list that name
                // twice when both are missing without a rationale.
                if (!addPermission(permissionsToRequest, Manifest.permission.ACCESS_COARSE_LOCATION))
                    deniedPermissionNames.add("GPS");

                if (!addPermission(permissionsToRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    deniedPermissionNames.add("Escribir en el Almacenamiento Externo");

                if (!addPermission(permissionsToRequest, Manifest.permission.READ_EXTERNAL_STORAGE))
                    deniedPermissionNames.add("Leer el Almacenamiento Externo");

                if (!addPermission(permissionsToRequest, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS))
                    deniedPermissionNames.add("Comandos Extras");

                if (!addPermission(permissionsToRequest, Manifest.permission.SYSTEM_ALERT_WINDOW))
                    deniedPermissionNames.add("Sistema de Ventanas de Alerta");

                if (!addPermission(permissionsToRequest, Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                    deniedPermissionNames.add("Sistema de Ventanas de Alerta Actualizado");

                // The dialog needs two conditions: at least one permission is missing, and at
                // least one of them returned false from addPermission. If every missing permission
                // only needs a rationale, this block shows no dialog and makes no request.
                if (permissionsToRequest.size() > 0) {
                    if (deniedPermissionNames.size() > 0) {
                        // Joins the names with ", " after the first. With the names "GPS" and
                        // "Cámara" the loop runs once and the message ends with "GPS, Cámara".
                        String message = "Movilia requiere permiso para: " + deniedPermissionNames.get(0);
                        String names;
                        for (int i = 1; i < deniedPermissionNames.size(); i++) {
                            names = deniedPermissionNames.get(i);
                            message = message + ", " + names;
                        }
                        showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Requests the whole permissionsToRequest list, not just the
                                    // named ones, so permissions that only needed a rationale are
                                    // asked for too. The list is read when OK is pressed, after
                                    // onCreate has returned.
                                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                }
                            }

                        });
                    }

                }
            }
        } catch (Exception err) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the foreground state to MyApplication; each resume is matched by the
        // activityPaused call in onPause.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     */
    public void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        // Errors from the previous attempt were cleared just above, so only the current checks
        // decide which fields are marked.
        mPassword = mPasswordView.getText().toString();

        View focusView = null;
        // cancel becomes true on any failed check, and focusView ends on the last checked field
        // that failed.
        boolean cancel = false;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword.trim())) {
            // A password that is blank after trimming is reported as required; otherwise fewer
            // than 4 characters after trimming is reported as invalid. For " abc " the trimmed
            // length is 3, so the attempt is cancelled, while "ab c" keeps length 4 and passes.
            mPasswordView.setError(getString(R.string.error_login_password_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.trim().length() < 4) {
            mPasswordView.setError(getString(R.string.error_login_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(mEmail.trim())) {
            // This check comes after the password checks, so when both fields fail focusView is
            // overwritten and focus lands on the email field. Only emptiness is tested; no address
            // format is required.
            mEmailView.setError(getString(R.string.error_login_email_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The form is replaced by the status view until one of the response callbacks calls
            // showProgress(false).
            showProgress(true);
            mLoginStatusMessageView.setText(R.string.txt_login_progress);

            // Extracting data to be send to the crm
            int osVersion = 0;
            try {
                // osVersion stays 0 only if reading the API level throws; either way it is sent as
                // a decimal string under android_version.
                osVersion = Build.VERSION.SDK_INT; // e.g. 23
            } catch (Exception err) {
            }
            String androidVersion = String.valueOf(osVersion);

            // The value returned by Installation.id is sent under "imei", and is_imei is always
            // sent as "true".
            String imei = Installation.id(getApplicationContext());
            Boolean is_imei = true;

            // AsyncHttpClient sends the request in the background and returns at once.
            // attemptLogin ends here, and the flow continues in the handler below.
            AsyncHttpClient client = new AsyncHttpClient();

            // This RequestParams object outlives the first request. The vehicle dialogs below add
            // user_id, vehicle_id, vehicle_plate and sign_in_mode to it and pass it to
            // signInDriver, so the second request repeats the credentials and device fields set
            // here.
            RequestParams params = new RequestParams();
            params.add("username", mEmail);
            params.add("password", mPassword);
            TimeZone tz = TimeZone.getDefault();
            //Agregando parámetros relacionados con el time zone
            params.add("time_zone", tz.getID());
            // The same zone ID goes out under both time_zone and time_zone_id. time_zone_name is
            // the long display name and time_zone_gtm the short name with daylight time requested,
            // both in the default locale.
            params.add("time_zone_id", tz.getID());
            params.add("time_zone_name", tz.getDisplayName());
            params.add("time_zone_gtm", tz.getDisplayName(true, TimeZone.SHORT));


            params.add("lang", Locale.getDefault().getLanguage());
            String phone_number = "";
            params.add("mobile_number", phone_number);
            // The version code 41 and name "1.4.1" are literals here, not read from the installed
            // package, so they are what the server sees whatever build is running.
            params.add("app_version_code", String.valueOf(41));
            params.add("app_version_name", "1.4.1");
            params.add("android_version", androidVersion);
            params.add("imei", imei);
            params.add("is_imei", String.valueOf(is_imei));
            params.add("device", "android");

            // A success reply must be a JSON object with an integer "code". For code 1 it also
            // carries data.configuration.appSignInMode, data.driver.id and data.vehicles, each
            // entry having a plate and an id.
            client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/rDriverVehicleList", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The three failure overloads handle a plain-text body, a JSON array and a
                    // JSON object. Each logs whatever body came back and only restores the form,
                    // so the user sees no error message for this first request.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (responseString != null) {
                        Log.e("errorResponse: ", responseString);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (errorResponse != null) {
                        Log.e("errorResponse: ", errorResponse.toString());
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (errorResponse != null) {
                        Log.e("errorResponse: ", errorResponse.toString());
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                        }
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("Response: ", response.toString());
                    // The form is restored before the code is examined. For code 1 the vehicle
                    // dialog therefore appears over the form, and signInDriver shows the status
                    // view again when it starts.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);

                        }
                    });

                    try {
                        // A missing or invalid code is treated as code 0
                        int code;
                        try {
                            code = response.getInt("code");
                        } catch (JSONException err) {
                            err.printStackTrace();
                            code = 0;
                        }

                        // Code 1 starts vehicle selection and code 5 offers a store link. Codes 0,
                        // 2, 3 and 4 each show the same one-button dialog with a different message
                        // string, and any other code only restores the form.
                        switch (code) {
                            case 0:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);

                                        // ContextThemeWrapper applies the AlertDialogCustom style,
                                        // as it does for every dialog built from a response in
                                        // this screen.
                                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                        dialog.setMessage(getString(R.string.signin_alertdialog_response_error_wrong_validation));
                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                                break;
                            case 1:  //Todo correcto
                                // All of case 1 sits inside a catch-all, so a failure while
                                // building the vehicle dialogs is only printed, and the form stays
                                // visible with no message.
                                try {
                                    String mode;
                                    try {
                                        // When any part of data.configuration.appSignInMode is
                                        // absent, mode becomes null. TextUtils.equals(null, ...)
                                        // is false, so the list branch below is taken.
                                        mode = response.getJSONObject("data").getJSONObject("configuration").getString("appSignInMode");
                                    } catch(JSONException err) {
                                        mode = null;
                                        err.printStackTrace();
                                    }
                                    final String signInMode = mode;

                                    String user_id = null;
                                    try {
                                        // If the driver id is missing, user_id stays null and is
                                        // still passed to params.add in the worker threads.
                                        user_id = response.getJSONObject("data").getJSONObject("driver").getString("id");
                                    }
                                    catch (JSONException err){
                                        Log.e("JSONException: ", err.getMessage());
                                        err.printStackTrace();
                                    }
                                    final String userIdCopy = user_id;
                                    String[] pList = null;
                                    // Maps each plate to its vehicle id. The list dialog shows
                                    // pList but looks ids up here by plate, so if two vehicles
                                    // share a plate, both entries resolve to the id of the later
                                    // one.
                                    final Map<String, Integer> vehiculos = new HashMap<>();

                                    try {
                                        // Example: vehicles
                                        // [{"plate":"ABC123","id":7},{"plate":"XYZ789","id":9}]
                                        // gives pList {"ABC123","XYZ789"} and a map sending ABC123
                                        // to 7 and XYZ789 to 9.
                                        JSONArray vehicles = response.getJSONObject("data").getJSONArray("vehicles");

                                        if (vehicles != null) {
                                            int len = vehicles.length();
                                            // pList is sized before the loop. If an entry lacks
                                            // plate or id, the JSONException stops the loop and
                                            // later slots stay null; if "vehicles" itself is
                                            // missing, pList stays null.
                                            pList = new String[len];
                                            for (int i = 0; i < len; i++) {
                                                //Excecute all jsoncalls once
                                                JSONObject object = vehicles.getJSONObject(i);
                                                String plate = object.getString("plate");
                                                int id = object.getInt("id");
                                                //Add to the plate list
                                                pList[i] = plate;
                                                vehiculos.put(plate, id);
                                            }
                                        }
                                    } catch (JSONException json) {
                                        Log.e("JSONException: ", json.getMessage());
                                        json.printStackTrace();
                                    }

                                    // Dynamic mode ignores the vehicle list and asks the driver to
                                    // type a plate. Any other or missing mode uses the list
                                    // instead.
                                    if (TextUtils.equals(signInMode, "modo-login-app-dinamico")) { //Login an API Crm Call Requestes -->

                                        //Open a dialog.
                                        LayoutInflater inflater = getLayoutInflater();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom));
                                        // Inflate and set the layout for the dialog
                                        // Pass null as the parent view because its going in the dialog layout
                                        final View dialogView = inflater.inflate(R.layout.dialog_sign_in_vehicle_plate, null);
                                        builder.setView(dialogView)
                                                // Add action buttons
                                                .setPositiveButton(R.string.button_dialog_sign_in_sign_in, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The plate is read when the button is pressed, from
                                                        // the inflated view captured as dialogView.
                                                        String vehiclePlate = ((EditText) dialogView.findViewById(R.id.edit_dialog_sign_in_vehicle_license)).getText().toString();
                                                        // The plate must have at least 6 characters after
                                                        // trimming. " AB123 " trims to 5 and is refused with
                                                        // a toast, while "AB1234" passes. The untrimmed text
                                                        // is what gets sent.
                                                        if (TextUtils.getTrimmedLength(vehiclePlate) >= 6) {
                                                            // signInDriver blocks on its request, so it runs on
                                                            // a new thread rather than the UI thread. Each
                                                            // accepted press starts another thread that adds to
                                                            // the same shared params.
                                                            final Thread vehicleSigninThread = new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    /*
                                                                    Parametros Tratados Aquí:
                                                                    --->user_id
                                                                    --->vehicle_id
                                                                    --->vehicle_plate
                                                                    --->sign_in_mode
                                                                    */

                                                                    params.add("user_id", userIdCopy);
                                                                    // In this mode the server gets vehicle_id "0"
                                                                    // together with the typed plate, instead of a chosen
                                                                    // id.
                                                                    params.add("vehicle_id", "0");
                                                                    params.add("vehicle_plate", vehiclePlate);
                                                                    params.add("sign_in_mode", signInMode);
                                                                    signInDriver(params);
                                                                }
                                                            });
                                                            vehicleSigninThread.start();
                                                        } else {
                                                            // Dialog buttons close the dialog after their
                                                            // listener runs, so a short plate also closes it.
                                                            // The user has to tap log in again, which repeats
                                                            // the vehicle-list request, to get the dialog back.
                                                            Toast.makeText(getApplicationContext(), R.string.text_dialog_sign_in_validation_enter_the_vehicle_license, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(R.string.button_dialog_sign_in_cancel, new DialogInterface.OnClickListener() {
                                                    // Cancel only closes the dialog; no sign-in request
                                                    // is sent.
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                });
                                        // Create the AlertDialog object and show it
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else { //Sign in an API Crm Call Requests <--
                                        //Solicitar la placa del vehículo para iniciar sessión
                                        final String[] plateList = pList;

                                        //Definimos un builder para crear un AlertDialog
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom));                            //Agregamos un title al diálogo.
                                        builder.setTitle(R.string.signin_alertdialog_title_vehicle)
                                                .setItems(plateList, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //REcibe la posición que se encuentra en el array, una vez seleccionada la placa.
                                                        // Almacenamos el id del vehículo seleccionado.
                                                        final int vId = vehiculos.get(plateList[which]);
                                                        final Thread vehicleSigninThread = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                /*
                                                                                        Parametros Tratados Aquí:
                                                                                        --->user_id
                                                                                        --->vehicle_id
                                                                                        --->vehicle_plate
                                                                                        --->sign_in_mode
                                                                                        */

                                                                params.add("user_id", userIdCopy);
                                                                // List mode sends the chosen id with an empty
                                                                // vehicle_plate, the reverse of the typed-plate
                                                                // mode.
                                                                params.add("vehicle_id", String.valueOf(vId));
                                                                params.add("vehicle_plate", "");
                                                                params.add("sign_in_mode", signInMode);
                                                                signInDriver(params);
                                                            }
                                                        });
                                                        vehicleSigninThread.start();
                                                    }
                                                });

                                            //Optenemos el AlertDialog creado.
                                            AlertDialog tipoBddialog = builder.create();

                                            //Mostramos el diálogo en la UI del Thread principal.
                                            tipoBddialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);

                                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                        dialog.setMessage(getString(R.string.signin_alertdialog_response_error_wrong_password));
                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();

                                    }
                                });
                                break;
                            case 3:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);

                                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                        dialog.setMessage(getString(R.string.signin_alertdialog_response_error_user_does_not_exist));
                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                                break;
                            case 4:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);

                                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                        dialog.setMessage(getString(R.string.signin_alertdialog_response_error_no_vehicles));
                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                                break;
                            case 5: //Nueva versión disponible
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);

                                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                        dialog.setMessage(getString(R.string.signin_alertdialog_response_new_version_available));
                                        // For code 5 the positive button opens the store page for
                                        // this package, and the negative button just closes the
                                        // dialog.
                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_download_new_version), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // The package name is the id placed in both store
                                                // URIs below.
                                                String appId = getPackageName();
                                                Intent intent = null;
                                                try {
                                                    // The market: scheme is tried first. If no installed
                                                    // app handles it, ActivityNotFoundException switches
                                                    // to the store's https page for the same package id.
                                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException anfe) {
                                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
                                                    startActivity(intent);
                                                }
                                                dialog.dismiss();

                                            }
                                        });
                                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.signin_alertdialog_button_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                                break;
                            // Unknown codes only restore the form, which was already restored at
                            // the top of onSuccess.
                            default:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);
                                    }
                                });
                                break;
                        }

                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one signInDriver uses when it opens the terms screen; other
        // request codes are ignored here.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // On acceptance the same steps run as for a driver who had already accepted: both
                // services start, the flag is saved and the dashboard opens.
                Intent i = new Intent(this, SocketService.class);
                startService(i);
                Intent taximeterServiceIntent = new Intent(this, TaximeterService.class);
                startService(taximeterServiceIntent);

                // The flag is set only after RESULT_OK, so any other result leaves it as it was.
                controller.setHasAcceptedTermsAndConditions(true);

                Intent dashboardIntent = new Intent(this, DashboardActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task before the dashboard starts, and
                // finish() closes this screen as well, so back from the dashboard does not return
                // to sign-in.
                dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(dashboardIntent);

                finish();
            } else {
                // Any other result gives the form back, since the status view stayed up while the
                // terms screen was open.
                showProgress(false);
            }
        }
    }

    /**
     * Envía los datos de inicio de sesión del conductor al crm. Según la respuesta abre la
     * pantalla correspondiente o muestra un AlertDialog con el error.
     *
     * @param params parametros que se envian al crm
     */
    private void signInDriver(RequestParams params) {
        // Called only from the worker threads started by the vehicle dialogs, so even showing
        // progress has to be posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });

        // SyncHttpClient runs the request on the calling thread and calls the handler methods
        // there before post returns. Every UI change below is therefore posted with runOnUiThread,
        // and the worker thread ends once this method returns.
        SyncHttpClient client = new SyncHttpClient();

        client.post(AppSettings.SERVER_URL + "/index.php/mobile/index/logInDriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Unlike the vehicle-list request, every failure here shows a generic error dialog
                // after restoring the form. The three overloads differ only in the body type they
                // log.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (responseString != null) {
                    Log.e("errorResponse: ", responseString);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                        dialog.setMessage(getString(R.string.signin_alertdialog_response_error_error));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                        dialog.setMessage(getString(R.string.signin_alertdialog_response_error_error));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Log.e("errorResponse: ", errorResponse.toString());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                        dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                        dialog.setMessage(getString(R.string.signin_alertdialog_response_error_error));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The whole response is logged at error level, including the data that case 1
                // stores.
                Log.e("Response: ", response.toString());

                try {
                    // A reply without an integer "code" lands in the JSONException catch, which
                    // does not hide the progress view. An unknown code only restores the form.
                    switch (response.getInt("code")) {
                        // Here code 1 is success. Codes 0, 2, 3, 4, 5 and 6 each show the same
                        // one-button dialog with a different message string, and any other code
                        // only restores the form. Code 4 uses a different message from code 4 of
                        // the vehicle-list request, and code 5 here is an error message rather
                        // than an update offer.
                        case 0:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                    dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                    dialog.setMessage(getString(R.string.signin_alertdialog_response_error_wrong_validation));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            break;
                        case 1:  //Todo correcto
                            // The whole reply and the log-in time are stored through the
                            // controller before routing. The status view stays up; if the user
                            // comes back from the terms screen without accepting,
                            // onActivityResult gives the form back.
                            controller.setJsonStringLogInResponse(response.toString());
                            controller.setLogInDate();

                            // The app mode is read after the reply has been stored. "driver" and
                            // any unrecognised mode both go through the terms check, while
                            // "taximeter" skips it.
                            if (TextUtils.equals(controller.getAppMode(), "driver")) {
                                //Navigating to terms-and-conditions
                                if (!controller.hasAcceptedTermsAndConditions()) {
                                    Intent TermsAndConditionsIntent = new Intent(SignInActivity.this,
                                            TermsAndConditionsActivity.class);
                                    // Request code 1 ties this launch to onActivityResult, which
                                    // starts the services and opens the dashboard once the terms
                                    // are accepted.
                                    startActivityForResult(TermsAndConditionsIntent, 1);
                                } else {
                                    //If the terms and conditions has been accepted lets go through
                                    // the user sign in process
                                    Intent i = new Intent(SignInActivity.this, SocketService.class);
                                    // In each branch that leaves this screen directly, both
                                    // services are started before the next screen opens.
                                    startService(i);
                                    Intent taximeterServiceIntent = new Intent(SignInActivity.this, TaximeterService.class);
                                    startService(taximeterServiceIntent);

                                    Intent activityIntent = new Intent(SignInActivity.this, DashboardActivity.class);
                                    // In the "driver" branch the task is cleared, so the flags and
                                    // finish() both remove sign-in from the back stack.
                                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(activityIntent);
                                    finish();
                                }
                            } else if (TextUtils.equals(controller.getAppMode(), "taximeter")) {
                                // Taximeter mode starts the same two services but opens
                                // TaximeterActivity, with no terms check.
                                Intent i = new Intent(SignInActivity.this, SocketService.class);
                                startService(i);
                                Intent taximeterServiceIntent = new Intent(SignInActivity.this, TaximeterService.class);
                                startService(taximeterServiceIntent);

                                Intent activityIntent = new Intent(SignInActivity.this, TaximeterActivity.class);
                                // These flags do not include CLEAR_TASK or CLEAR_TOP, so other
                                // activities in the task are left in place; finish() still removes
                                // this screen.
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                                startActivity(activityIntent);
                                finish();
                            } else { //Driver
                                if (!controller.hasAcceptedTermsAndConditions()) {
                                    Intent TermsAndConditionsIntent = new Intent(SignInActivity.this, TermsAndConditionsActivity.class);
                                    startActivityForResult(TermsAndConditionsIntent, 1);
                                } else {
                                    //If the terms and conditions has been accepted lets go through
                                    // the user sign in process
                                    Intent i = new Intent(SignInActivity.this, SocketService.class);
                                    startService(i);
                                    Intent taximeterServiceIntent = new Intent(SignInActivity.this, TaximeterService.class);
                                    startService(taximeterServiceIntent);

                                    Intent activityIntent = new Intent(SignInActivity.this, DashboardActivity.class);
                                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                                    startActivity(activityIntent);
                                    finish();
                                }
                            }
                            break;
                        case 2:  //No se encuentra la contraseña correcta
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                    dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                    dialog.setMessage(getString(R.string.signin_alertdialog_response_error_wrong_password));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            break;
                        case 3:  //No se encuentra el usuario con correo electrónico ingresado
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                    dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                    dialog.setMessage(getString(R.string.signin_alertdialog_response_error_user_does_not_exist));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            break;
                        case 4: //No hay flota asociada
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                    dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                    dialog.setMessage(getString(R.string.signin_alertdialog_response_error_no_fleet_asossiacted));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            break;
                        case 5: //Se debe reiniciar el dispositivo
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                    dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                    dialog.setMessage(getString(R.string.signin_alertdialog_response_error_reset_the_device));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            break;
                        case 6: //El IMEI está siendo utilizado por otro usuario.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);

                                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
                                    dialog.setTitle(getString(R.string.signin_alertdialog_response_title));
                                    dialog.setMessage(getString(R.string.signin_alertdialog_response_error_imei_used_by_somebody_else));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.signin_alertdialog_button_accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            break;
                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                            break;
                    }

                } catch (JSONException e) {
                    Log.e("JSONException: ", e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * open gps funtion
     */
    private void turnOnGPS() {
        // Explains that GPS is off and offers only a settings button. The dialog can also be
        // dismissed, and no login is attempted from here.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(SignInActivity.this, R.style.AlertDialogCustom)).create();
        dialog.setTitle(getString(R.string.txt_dialog_gps_title_no_gps));
        dialog.setMessage(getString(R.string.txt_dialog_gps_message_no_gps));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_dialog_gps_button_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings. After coming back, the user must tap log in
                // again, and isGPSActive reads the provider state anew.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
