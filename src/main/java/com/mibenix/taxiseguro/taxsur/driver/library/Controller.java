/*
 * Keeps the driver app's session state in the session's shared preferences as two JSON strings, a
 * login response and a current taxi-service response, plus separate boolean, long and string keys.
 * Document getters reparse the stored string on each call, walk data, then a section such as
 * driver, taximeter or service, then one key, and return a fixed default when any step fails.
 * Document setters reparse the same string, change one key, and write the whole document back with
 * a commit, so a document must already be stored before its setters have any effect. Alert sounds
 * with vibration, cancelling the chat notification and sending a user who is not logged in to
 * sign-in are handled here too.
 */
package com.mibenix.taxiseguro.taxsur.driver.library;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.mibenix.taxiseguro.taxsur.driver.R;
import com.mibenix.taxiseguro.taxsur.driver.SignInActivity;
import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters read preferences, not the cached fields. A value committed through any method that
 * writes the same keys is therefore seen on the next call.
 */
public class Controller{

    /**
     * Source of both the preferences reader and the editor. Every read and write of stored state
     * in this class goes through it.
     */
    private SessionManager session;
    Context context;
    /**
     * Both players are built once per Controller in the constructor. If creation throws, the
     * exception is swallowed there and the field stays null.
     */
    MediaPlayer serviceSoundPlayer;
    MediaPlayer notificationSoundPlayer;
    /**
     * These are in-memory copies of the two documents. The constructor sets them only when the
     * stored string parses. Each JSON setter replaces them before persisting. The getters ignore
     * them and read preferences instead.
     */
    private JSONObject logInResponseJsonObject= null;
    private JSONObject taxiServiceResponseJsonObject= null;

    /**
     * Construction does not fail when the stored JSON is missing or corrupt, because the document
     * getters return null in that case instead of throwing.
     */
    public Controller(Context context) {
        this.context = context;
        session= new SessionManager(context);

        try {
            // The application context is used so that the players are not tied to the lifetime of
            // an activity that may have been passed in as the context.
            serviceSoundPlayer= MediaPlayer.create(this.context.getApplicationContext(), R.raw.taxi_seguro_woman);
            notificationSoundPlayer= MediaPlayer.create(this.context.getApplicationContext(), R.raw.notification);
        } catch (Exception e){}


        // The condition parses the stored string once and the assignment parses it again, so a
        // stored login response costs two parses at construction.
        if (getJsonObjectLogInResponse()!= null){
            this.logInResponseJsonObject= getJsonObjectLogInResponse();
        }

        if (getJsonObjectTaxiServiceResponse()!= null){
            this.taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
        }
    }

    /**
     * Builds a new formatter on every call with the pattern year-month-day followed by 24-hour
     * time with seconds. The default locale decides the digits and symbols used in the output.
     */
    private String getDateTime(){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Returns a newly parsed object on each call, so changes made to the returned object are not
     * stored until a setter writes the string back. A missing key gives a null string, and
     * whatever the JSONObject constructor throws on it, or on text that is not a JSON object, is
     * caught. The caller then gets null.
     */
    public JSONObject getJsonObjectLogInResponse(){

        String logInResponseString= session.getSharedPreferences().getString(AppSettings.KEY_LOGIN_RESPONSE, null);

        try {
            JSONObject jsonObjectLogInResponse= new JSONObject(logInResponseString);

            return jsonObjectLogInResponse;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same contract as the login getter but silent: a missing, empty or unparsable service
     * document yields null with nothing logged. Every service getter then turns that null into its
     * default through its generic Exception catch.
     */
    public JSONObject getJsonObjectTaxiServiceResponse(){

        String taxiServiceResponseString= session.getSharedPreferences().getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, null);

        try {
            JSONObject jsonObjectTaxiServiceResponse= new JSONObject(taxiServiceResponseString);
            return jsonObjectTaxiServiceResponse;

        } catch (JSONException e) {
        } catch (Exception e){

        }

        return null;
    }

    /**
     * Raw stored text, or null when absent. Unlike the parsed getter it does not check that the
     * content is valid JSON.
     */
    public String getJsonStringLogInResponse(){

        return session.getSharedPreferences().getString(AppSettings.KEY_LOGIN_RESPONSE, null);
    }

    public String getJsonStringTaxiServiceResponse(){

        return session.getSharedPreferences().getString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, null);
    }

    /**
     * Every login-document setter ends here, so each of them also sets the logged-in flag to true
     * again. commit writes synchronously and returns only after the preferences file is updated.
     */
    public void setJsonStringLogInResponse(String value){

        session.getEditor().putString(AppSettings.KEY_LOGIN_RESPONSE, value);
        session.getEditor().putBoolean(AppSettings.IS_LOGIN, true);
        session.getEditor().commit();
    }

    /**
     * Writes the service document without touching any service flag. HAS_A_TAXI_SERVICE keeps
     * whatever value setHasATaxiService last stored.
     */
    public void setJsonStringTaxiServiceResponse(String value){

        session.getEditor().putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, value);
        session.getEditor().commit();
    }

    /**
     * Guarda la respuesta del servicio y actualiza la copia en memoria
     *
     * @param value
     */
    public void setJsonStringTaximeterServiceResponse(String value){

        // The string is committed before it is parsed. An unparsable value is therefore still
        // stored, while the in-memory copy keeps its previous object.
        session.getEditor().putString(AppSettings.KEY_TAXI_SERVICE_RESPONSE, value);
        session.getEditor().commit();

        try {
            this.taxiServiceResponseJsonObject= new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the flag set by setJsonStringLogInResponse; it does not check that a login
     * document is stored. After logoutDriver clears the preferences the default false is returned.
     */
    public boolean isLoggedIn(){

        return session.getSharedPreferences().getBoolean(AppSettings.IS_LOGIN, false);
    }

    /**
     * Flag written by setHasATaxiService and reset by finishService. It is independent of whether
     * a service document is stored.
     */
    public boolean hasATaxiService(){

        return session.getSharedPreferences().getBoolean(AppSettings.HAS_A_TAXI_SERVICE, false);
    }

    /**
     * Taximeter counterpart of the flag above, set by setHasATaximeterService and also reset to
     * false by finishService.
     */
    public boolean hasATaximeterService(){

        return session.getSharedPreferences().getBoolean(AppSettings.HAS_A_TAXIMETER_SERVICE, false);
    }

    /**
     * Vibrates on every call but starts the sound only if it is not already playing. A burst of
     * calls therefore gives repeated vibrations and one playback. A player whose playback has
     * completed can be started again and plays from the beginning.
     */
    public void playServiceSound(){
        Vibrator v = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(AppSettings.VIBRATION_TIME);

        if (!serviceSoundPlayer.isPlaying()) {
            serviceSoundPlayer.start();
        }
    }

    /**
     * Same vibrate-then-play rule as playServiceSound, using the separate notification player. The
     * two sounds can overlap because each checks only its own player.
     */
    public void playNotificationSound(){
        Vibrator v = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(AppSettings.VIBRATION_TIME);

        if (!notificationSoundPlayer.isPlaying()) {
            notificationSoundPlayer.start();
        }
    }
    /**
     * Cancels only the notification posted with CHAT_NOTIFICATION_ID; other notifications of the
     * app stay visible.
     */
    public void clearNotification(){
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AppSettings.CHAT_NOTIFICATION_ID);
    }

    /**
     * Does nothing when the login flag is set. Otherwise it opens SignInActivity; the caller is
     * not finished, so it keeps running behind the sign-in screen.
     */
    public void checkLogin(){
        if (!isLoggedIn()){
            Intent intent= new Intent(context, SignInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces the flag set by addFlags, so the intent carries only
            // FLAG_ACTIVITY_NEW_TASK. A context that is not an activity needs that flag to start
            // an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Identificador unico del servicio: id del usuario y un UUID aleatorio
     * @return uniqueServiceID
     */
    public String createUniqueServiceID(){
        // Example: driver id 42 gives "42:" followed by a random 36-character UUID. With no login
        // document the id falls back to 0, giving a "0:" prefix, so uniqueness then rests on the
        // UUID alone.
        return getUserId() + ":" + UUID.randomUUID().toString();
    }

    /**
     * Reads logInDate from data.driver. Any missing piece yields the current time, so a caller
     * cannot tell a stored date from the moment of the call.
     */
    public Date getLogInDate(){
        try {
            return Utils.string2Date(getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("logInDate"));
        } catch (JSONException e) {

        } catch (Exception e){
        }
        return Utils.currentDateTime();
    }

    /**
     * Overwrites data.driver.logInDate with the current time text from Utils and rewrites the
     * whole login document. If there is no document, or no data or driver object, the exception is
     * logged and nothing is stored.
     */
    public void setLogInDate(){
        try {
            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();

            logInResponseJsonObject.getJSONObject("data").getJSONObject("driver").remove("logInDate");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("driver").put("logInDate", Utils.currentDateTimeString());

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Reads data.vehicle.arrivedDate of the service document, which setServiceDriverArrived
     * writes. Any missing step falls back to the current time, so an unset arrival looks like an
     * arrival right now.
     */
    public Date getServiceDriverArrivedDate(){
        try {
            return Utils.string2Date(getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("vehicle").getString("arrivedDate"));
        } catch (JSONException e) {

        } catch (Exception e){
        }
        return Utils.currentDateTime();
    }

    /**
     * Reads data.passenger.pickedUpAt, which setServicePassengerPickedUp writes. It falls back to
     * the current time when the key is absent.
     */
    public Date getServicePassengerPickedUpAt(){
        try {
            return Utils.string2Date(getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("pickedUpAt"));
        } catch (JSONException e) {

        } catch (Exception e){
        }
        return Utils.currentDateTime();
    }

    /**
     * String form of the same key. Absent values give an empty string rather than the current
     * time, so callers can detect a missing date here.
     */
    public String getServiceDriverArrivedDateString(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("vehicle").getString("arrivedDate");
        } catch (JSONException e) {

        } catch (Exception e){
        }
        return "";
    }

    /**
     * Pickup counterpart of the previous method; an empty string means no pickup time is stored.
     */
    public String getServicePassengerPickedUpAtString(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("pickedUpAt");
        } catch (JSONException e) {

        } catch (Exception e){
        }
        return "";
    }

    /**
     * Reads the same passenger.pickedUpAt key as getServicePassengerPickedUpAtString and returns
     * the same result.
     */
    public String getPassengerPickupTime(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("pickedUpAt");
        } catch (JSONException e) {

        } catch (Exception e){
        }
        return "";
    }

    /**
     * Returns an empty string when no login date is stored, unlike getLogInDate, which substitutes
     * the current time.
     */
    public String getLogInDateString(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("logInDate");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Reads data.driver.id. org.json getInt also accepts a numeric string such as "42" and
     * truncates a decimal such as 42.9 to 42. A missing value gives 0, and createUniqueServiceID
     * uses that 0 as its prefix.
     */
    public int getUserId(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getInt("id");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * GPS device id from data.gps of the login document. It is 0 when the login document has no
     * gps section or no id key.
     */
    public int getGpsDeviceID(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("gps").getInt("id");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * IMEI text from data.gps. getString turns a stored number into its text form; a missing key
     * gives an empty string.
     */
    public String getGpsDeviceImei(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("gps").getString("imei");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Company id from data.driver.idCompany. A missing value gives 0, the same result as a missing
     * driver id.
     */
    public int getCompanyId(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getInt("idCompany");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * Login name from data.driver.username, or an empty string when absent.
     */
    public String getUserLogin(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("username");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * First name only. getDriverFullName combines it with the last name.
     */
    public String getDriverName(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("name");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Reads data.driver.lastname, or an empty string when absent.
     */
    public String getDriverLastame(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("lastname");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Parses the stored document twice, once for each part. If either part is missing the whole
     * result is empty: a name "N" with no lastname gives "", not "N ".
     */
    public String getDriverFullName(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("name")
                    + " " + getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("lastname");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Identification text from data.driver, or an empty string when absent.
     */
    public String getDriverIdentification(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("identification");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Reads data.driver.mobileNumber. A number stored without quotes still comes back as its text.
     */
    public String getDriverMobileNumber(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("driver").getString("mobileNumber");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Vehicle id from data.vehicle of the login document. The service document has its own
     * data.vehicle object, which this method does not read.
     */
    public int getVehicleId(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("vehicle").getInt("id");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * Plate text from the login document's data.vehicle.plate key, or an empty string when absent.
     */
    public String getVehicleLicensePlate(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("vehicle").getString("plate");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }


    /**
     * Reads data.configuration.taxiServiceTimeout. It returns 20 when absent, which differs from
     * the 15 that setServiceTimeout substitutes for low values.
     */
    public int getServiceTimeout(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getInt("taxiServiceTimeout");
        } catch (JSONException e) {
        } catch (Exception e){
        }
        return 20;
    }

    /**
     * Values of 10 or more are stored as given; anything lower, including zero and negatives,
     * becomes 15. Examples: 9 stores 15, 10 stores 10, 45 stores 45. data.configuration must
     * already exist; otherwise the exception is logged and nothing changes.
     */
    public void setServiceTimeout(int timeoutf){
        try {
            int timeout= (timeoutf >= 10) ? timeoutf : 15;

            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();

            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").remove("taxiServiceTimeout");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").put("taxiServiceTimeout", timeout);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Reads availabilityCode from the login document's data.vehicle. It returns 0 when the code or
     * the document is missing, so 0 cannot be told apart from "never set".
     */
    public int getVehicleStateCode(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("vehicle").getInt("availabilityCode");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * Rewrites data.vehicle.availabilityCode and stores the document. A failure is printed and
     * then logged under a tag naming this method.
     */
    public void setVehicleStateCode(int vehicleStateCode){
        try {
            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();

            logInResponseJsonObject.getJSONObject("data").getJSONObject("vehicle").remove("availabilityCode");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("vehicle").put("availabilityCode", vehicleStateCode);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("setVehicleStateCode JSONException: ", e.getMessage().toString());
        } catch (Exception e){
            e.printStackTrace();
            Log.e("setVehicleStateCode Exception: ", e.getMessage().toString());
        }
    }

    /**
     * Reads configuration.appMode. It returns "driver" when the key or the section is missing, so
     * an incomplete login response still yields a usable mode.
     */
    public String getAppMode(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getString("appMode");
        } catch (JSONException e) {
        } catch (Exception e){
        }
        return "driver";
    }

    /**
     * Constant false; nothing is read.
     */
    public boolean hasServiceVale(){
        return false;
    }

    /**
     * Constant false; no calendar or stored value is consulted.
     */
    public Boolean isTomorrowHoliday(){
        return false;
    }

    /**
     * Constant false, like isTomorrowHoliday.
     */
    public Boolean isTodayHoliday(){
        return false;
    }

    /**
     * Reads configuration.taximeterActivated. getBoolean also accepts the strings "true" and
     * "false" in any letter case. Any failure returns false, so a missing configuration counts as
     * the taximeter being off.
     */
    public Boolean hasTaximeterActivated(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getBoolean("taximeterActivated");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Flag kept in preferences by setHasInternet. It reads false until first set and again after
     * logoutDriver clears everything.
     */
    public Boolean hasInternet(){
        return session.getSharedPreferences().getBoolean(AppSettings.HAS_INTERNET, false);
    }

    public void setHasInternet(Boolean paramHasInternet){
        session.getEditor().putBoolean(AppSettings.HAS_INTERNET, paramHasInternet);
        session.getEditor().commit();
    }

    /**
     * Location permission or availability flag stored by setCanGetLocation. It defaults to false
     * when never written.
     */
    public Boolean canGetLocation(){
        return session.getSharedPreferences().getBoolean(AppSettings.CAN_GET_LOCATION, false);
    }

    public void setCanGetLocation(Boolean canGetLocation){
        session.getEditor().putBoolean(AppSettings.CAN_GET_LOCATION, canGetLocation);
        session.getEditor().commit();
    }

    /**
     * Stored long id, 0 when never set. finishService does not remove this key, so the value
     * outlives the end of a service.
     */
    public Long getLastServiceAcceptedMissed(){
        return session.getSharedPreferences().getLong(AppSettings.TAXI_SERVICE_ACCEPTED_MISSED_ID, 0);
    }

    /**
     * Local id of the current service, 0 when unset. finishService removes this key, so it reads 0
     * again after a service ends.
     */
    public Long getServiceLocalID(){
        return session.getSharedPreferences().getLong(AppSettings.TAXI_SERVICE_LOCAL_ID, 0);
    }

    /**
     * Commits immediately; finishService and logoutDriver are the only methods shown that clear
     * it.
     */
    public void setServiceLocalID(Long taxiServiceLocalID){
        session.getEditor().putLong(AppSettings.TAXI_SERVICE_LOCAL_ID, taxiServiceLocalID);
        session.getEditor().commit();
    }

    public void setLastServiceAcceptedMissed(Long taxiServiceAcceptedMissedID){
        session.getEditor().putLong(AppSettings.TAXI_SERVICE_ACCEPTED_MISSED_ID, taxiServiceAcceptedMissedID);
        session.getEditor().commit();
    }

    /**
     * Writes configuration.termsAndConditionsAccepted into the login document, where
     * hasAcceptedTermsAndConditions reads it. Nothing is stored if the document or its
     * configuration section is missing.
     */
    public void setHasAcceptedTermsAndConditions(Boolean hasAcceptedTermsAndConditions){

        try {

            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();
            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").remove("termsAndConditionsAccepted");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").put("termsAndConditionsAccepted", hasAcceptedTermsAndConditions);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Reads configuration.surchargesActivated. Any failure gives false, so surcharges count as off
     * by default.
     */
    public Boolean hasSurchargesActivated(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getBoolean("surchargesActivated");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Returns false both when the driver has declined and when the key is missing.
     */
    public Boolean hasAcceptedTermsAndConditions(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getBoolean("termsAndConditionsAccepted");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Reads configuration.ratePassengerActivated, or false when absent.
     */
    public Boolean hasRatePassengerActivated(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getBoolean("ratePassengerActivated");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Reads the same ratePassengerActivated key as hasRatePassengerActivated, so for the same
     * stored document both return the same value.
     */
    public Boolean canRatePassenger(){
        try {

            JSONObject jsonObject= getJsonObjectLogInResponse();
            return jsonObject.getJSONObject("data").getJSONObject("configuration").getBoolean("ratePassengerActivated");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Reads configuration.showVariables. When absent it returns false, which hides the variables.
     */
    public Boolean canSeeTaximeterVariables(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getBoolean("showVariables");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Reads configuration.showPrice. A missing key means the price is not shown.
     */
    public Boolean canSeeTaximeterPrice(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getBoolean("showPrice");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Reads configuration.showUnits, with false as the default.
     */
    public Boolean canSeeTaximeterUnits(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getBoolean("showUnits");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * The argument is ignored; the result comes only from the stored HAS_TO_CONFIRM_PAYMENT flag.
     */
    public Boolean hasToConfirmPayment(Boolean payWithEC){
        return session.getSharedPreferences().getBoolean(AppSettings.HAS_TO_CONFIRM_PAYMENT, false);
    }

    public void setHasToConfirmPayment(Boolean hasToConfirmPayment){
        session.getEditor().putBoolean(AppSettings.HAS_TO_CONFIRM_PAYMENT, hasToConfirmPayment);
        session.getEditor().commit();
    }

    /**
     * Only the flag changes. The service document is stored separately through the JSON setters.
     */
    public void setHasATaxiService(Boolean present){
        session.getEditor().putBoolean(AppSettings.HAS_A_TAXI_SERVICE, present);
        session.getEditor().commit();
    }

    /**
     * Taximeter flag, cleared again by finishService.
     */
    public void setHasATaximeterService(Boolean present){
        session.getEditor().putBoolean(AppSettings.HAS_A_TAXIMETER_SERVICE, present);
        session.getEditor().commit();
    }

    /**
     * Constant false; nothing is read.
     */
    public boolean hasPedirCodigo(){
        return false;
    }

    /**
     * Reads data.passenger.arrived of the service document, which setServicePassengerArrived
     * writes. Any failure gives false.
     */
    public Boolean getServicePassengerArrived(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getBoolean("arrived");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Reads data.vehicle.arrived of the service document, not of the login document. It returns
     * false when there is no current service.
     */
    public Boolean getServiceDriverArrived(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("vehicle").getBoolean("arrived");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Modo de Asignacion
     *
     * @return assignmentMode
     */
    public String getServiceAssignmentMode(){
        // Text of service.assignmentMode, or an empty string; getServiceAssignmentModeCode reads
        // the numeric form.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("assignmentMode");
        } catch (JSONException e) {
            return "";
        } catch (Exception e){
            return "";
        }
    }

    /**
     * Reads service.idAssignmentMode. A numeric string is converted; a missing key gives 0.
     */
    public int getServiceAssignmentModeCode(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("idAssignmentMode");
        } catch (JSONException e) {
            return 0;
        } catch (Exception e){
            return 0;
        }
    }

    /**
     * Setea en el costo de la carrera
     *
     * @param tripCost
     */
    public void setTripCost(double tripCost){

        // Needs a stored service document containing data.service. After finishService removes the
        // document, this logs the exception and stores nothing. Android's org.json rejects NaN and
        // infinite doubles, so such a cost is logged as a JSONException and not written.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("tripCost");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("tripCost", tripCost);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Setea el descuento de la carrera
     *
     * @param tripDiscount
     */
    public void setTripDiscount(double tripDiscount){

        // The removal is wrapped in its own try, so a failure there does not stop the put below.
        // The put and the lookups it repeats still decide whether anything is stored.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            try{taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("discount");
            }catch (Exception e){}
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("discount", tripDiscount);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Setea el flag si la tarifa fue sobretasada o no
     *
     * @param surchargeService
     */
    public void surchargeService(Boolean surchargeService){

        // Stores the flag as service.isSurcharged, which serviceIsSurcharged reads back.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("isSurcharged");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("isSurcharged", surchargeService);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Devuelve el flag si el servicio fue sobretasado
     *
     * @return isSurcharged
     */
    public Boolean serviceIsSurcharged(){
        // Returns false when the flag is unset, so a service counts as not surcharged until
        // surchargeService(true) has been stored.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getBoolean("isSurcharged");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Setea el recargo de la carrera
     *
     * @param tripSurcharge
     */
    public void setTripSurcharge(double tripSurcharge){

        // Stores the amount as service.surcharge, which getTripSurcharge reads. NaN or infinite
        // values are rejected by org.json and nothing is written.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("surcharge");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("surcharge", tripSurcharge);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Setea en el costo el voucherValueDriver
     *
     * @param voucherValueDriver
     */
    public void setVoucherValueDriver(double voucherValueDriver){

        // Stores service.voucherValueDriver, which getVoucherValueDriver reads back.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValueDriver");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValueDriver", voucherValueDriver);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Setea las unidades del voucher del servicio
     *
     * @param voucherUnits
     */
    public void setVoucherUnits(double voucherUnits){

        // Units are kept as a double under service.voucherUnits, so fractional units survive a
        // round trip through the stored text.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherUnits");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("voucherUnits", voucherUnits);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Setea en el costo el voucherValueCompany
     *
     * @param voucherValueCompany
     */
    public void setVoucherValueCompany(double voucherValueCompany){

        // Stores service.voucherValueCompany, read back by getVoucherValueCompany.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("voucherValueCompany");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("voucherValueCompany", voucherValueCompany);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Guarda el uniqueID del servicio en las preferencias
     *
     * @param uniqueID
     */
    public void setTaxiServiceUniqueID(String uniqueID){

        // Stored as a preference of its own, separate from service.uniqueId inside the service
        // document. finishService removes it.
        session.getEditor().putString(AppSettings.TAXI_SERVICE_UNIQUE_ID, uniqueID);
        session.getEditor().commit();
    }

    /**
     * Remote id kept as a preference string; getTaxiServiceRemoteID returns "0" once finishService
     * has removed it.
     */
    public void setTaxiServiceRemoteID(String taxiServiceRemoteID){

        session.getEditor().putString(AppSettings.TAXI_SERVICE_REMOTE_ID, taxiServiceRemoteID);
        session.getEditor().commit();
    }

    /**
     * Setea el uniqueId en la respuesta del servicio de taximetro
     *
     * @param uniqueID
     */
    public void setTaximeterServiceUniqueID(String uniqueID){

        // Unlike setServiceUniqueID, this writes through setJsonStringTaximeterServiceResponse,
        // which reparses the string just produced into the in-memory copy. put overwrites any
        // existing uniqueId, so no removal step is needed here.
        try {
            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("uniqueId", uniqueID);
            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaximeterServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Desactivar el taxi service en execution
     */
    public void finishService(){

        // Ends the current service in one commit: both service flags become false, and the service
        // document and its id keys are removed. The login document and the in-memory service copy
        // are left as they are. Service getters still return their defaults afterwards, because
        // they read preferences.
        session.getEditor().putBoolean(AppSettings.HAS_A_TAXI_SERVICE, false);
        session.getEditor().putBoolean(AppSettings.HAS_A_TAXIMETER_SERVICE, false);
        session.getEditor().remove(AppSettings.KEY_TAXI_SERVICE_RESPONSE);
        session.getEditor().remove(AppSettings.KEY_SERVICE_ID);
        session.getEditor().remove(AppSettings.TAXI_SERVICE_UNIQUE_ID);
        session.getEditor().remove(AppSettings.TAXI_SERVICE_LOCAL_ID);
        session.getEditor().remove(AppSettings.TAXI_SERVICE_REMOTE_ID);
        session.getEditor().commit();
    }

    /**
     * Setea la configuracion del taximetro
     *
     * @param jsonObjectTaximeterConfiguration
     */
    public void setJsonTaximeterConfigurationResponse(JSONObject jsonObjectTaximeterConfiguration){

        // Replaces the whole data.taximeter object. Values changed earlier through
        // setWaitingHourCost or setRidingHourCost are lost unless the new object carries them too.
        try {
            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();
            try{
                logInResponseJsonObject.getJSONObject("data").remove("taximeter");
            } catch (Exception e){}
            logInResponseJsonObject.getJSONObject("data").put("taximeter", jsonObjectTaximeterConfiguration);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Setea la configuracion
     *
     * @param jsonObjectConfiguration
     */
    public void setJsonConfigurationResponse(JSONObject jsonObjectConfiguration){

        // Replaces data.configuration entirely. Values set earlier through setServiceTimeout,
        // setVoucherBillingMode or the terms setter are dropped unless the new object contains
        // them.
        try {
            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();
            try{
                logInResponseJsonObject.getJSONObject("data").remove("configuration");
            } catch (Exception e){}
            logInResponseJsonObject.getJSONObject("data").put("configuration", jsonObjectConfiguration);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException : ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Serialises the taximeter section back to text. It returns an empty string when the document
     * or the section is absent.
     */
    public String getJsonStringTaximeterConfigurationResponse(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").toString();
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Clears every key in the session preferences, including the login document, the login flag
     * and all service keys. Afterwards isLoggedIn is false, and the read-modify-write setters fail
     * until a new login response is stored.
     */
    public void logoutDriver(){
        session.getEditor().clear();
        session.getEditor().commit();
    }

    /**
     * Constant "0"; nothing is read.
     */
    public String getServiceCode(){
        return "0";
    }

    /**
     * Constant "0", like getServiceCode.
     */
    public String getServiceCodigoVale(){
        return "0";
    }

    /**
     * Devuelve el TaximeterCalculationMode del taximeter
     * @return taximeterCalculationMode
     */
    public String getTaximeterCalculationMode(){

        // Reads taximeter.calculationMode. It returns "standard" when the section or the key is
        // missing.
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("calculationMode");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "standard";
    }

    /**
     * Devuelve el TaximeterCalculationMode del taximeter
     * @return taximeterCalculationModeCode
     */
    public int getTaximeterCalculationModeCode(){

        // Numeric form of the calculation mode. It defaults to 1 rather than 0 when absent.
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getInt("calculationModeCode");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 1;
    }

    /**
     * Devuelve la modalidad de calculo del voucher
     * @return voucherBillingMode
     */
    public String getVoucherBillingMode(){

        // The default "taximeterUnits" applies when the configuration section or the key is
        // missing.
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getString("voucherBillingMode");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "taximeterUnits";
    }

    /**
     * Seteamos la modalidad de calculo del voucher
     * @param voucherBillingMode
     */
    public void setVoucherBillingMode(String voucherBillingMode){

        // Overwrites configuration.voucherBillingMode. getVoucherBillingModeOriginal keeps its own
        // key, so the two modes can differ.
        try {

            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();
            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").remove("voucherBillingMode");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").put("voucherBillingMode", voucherBillingMode);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());

        }
    }

    /**
     * Devuelve la modalidad de calculo del voucher original
     * @return voucherBillingModeOriginal
     */
    public String getVoucherBillingModeOriginal(){

        // Reads a separate key from getVoucherBillingMode, with the same "taximeterUnits" default.
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getString("voucherBillingModeOriginal");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "taximeterUnits";
    }

    /**
     * Seteamos la modalidad de calculo del voucher original
     * @param voucherBillingModeOriginal
     */
    public void setVoucherBillingModeOriginal(String voucherBillingModeOriginal){

        // Writes only the Original key; the current billing mode is unchanged.
        try {

            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();
            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").remove("voucherBillingModeOriginal");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("configuration").put("voucherBillingModeOriginal", voucherBillingModeOriginal);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Devuelve la tarifa minima del taximetro
     * @return minimumTariff
     */
    public double getTarifaMinima(){

        // Minimum trip cost from taximeter.tripMinimumCost. It returns 0.0 when absent, which
        // imposes no minimum.
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("tripMinimumCost");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0.0;
    }

    /**
     * Stores the tariff id in the service document, so finishService discards it along with the
     * document.
     */
    public void setTariffId(int tariffId){

        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("idTariff");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("idTariff", tariffId);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Reads service.idTariff, or 0 when absent.
     */
    public int getTariffId(){
        try {

            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("idTariff");

        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * Tariff name text from service.nameTariff, or an empty string when absent.
     */
    public String getTariffName(){
        try {

            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("nameTariff");

        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Writes service.nameTariff. Nothing is stored if there is no current service document.
     */
    public void setTariffName(String name){
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("nameTariff");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("nameTariff", name);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Stores the amount as service.tariff. As with the other double setters, NaN or infinite
     * values are rejected by org.json.
     */
    public void setTariff(double tariff){
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("tariff");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("tariff", tariff);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Reads service.tariff; the integer literal default is widened to 0.0.
     */
    public double getTariff(){
        try {

            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("tariff");

        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * Returns the service document's data.tariffs array, or a new empty array on any failure, so
     * callers can iterate without a null check.
     */
    public JSONArray getTariffArray(){
        try {

            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONArray("tariffs");

        } catch (JSONException e) {

        } catch (Exception e){

        }
        return new JSONArray();
    }

    /**
     * Reads service.tariffCompany, or 0 when absent. No setter for this key is shown.
     */
    public double getTariffCompany(){
        try {

            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("tariffCompany");

        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * Reads service.tariffDriver, or 0 when absent.
     */
    public double getTariffDriver(){
        try {

            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("tariffDriver");

        } catch (JSONException e) {

        } catch (Exception e){

        }
        return 0;
    }

    /**
     * Tarifa hora de espera Carrera de la empresa
     *
     * @param waitingHourCostCompany
     */
    public void setWaitingHourCostCompany(double waitingHourCostCompany){

        // Stores the company rate under service.costHourWaitingCompany, which
        // getWaitingHourCostCompany reads.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("costHourWaitingCompany");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("costHourWaitingCompany", waitingHourCostCompany);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Tarifa hora de espera Carrera de la Driver
     *
     * @param waitingHourCostDriver
     */
    public void setWaitingHourCostDriver(double waitingHourCostDriver){

        // The driver rate is stored under costHourWaitingVehicle, the same key that
        // getWaitingHourCostDriver reads.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("costHourWaitingVehicle");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("costHourWaitingVehicle", waitingHourCostDriver);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Tarifa hora de espera del taximetro
     *
     * @return waitingHourCost
     */
    public double getWaitingHourCost(){

        // Reads from the taximeter section of the login document, not from the service document
        // like the Company and Driver variants.
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("costHourWaiting");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Tarifa hora de espera del taximetro
     *
     * @param waitingHourCost
     */
    public void setWaitingHourCost(double waitingHourCost){

        // Edits the login document's taximeter section. A later
        // setJsonTaximeterConfigurationResponse replaces that section and can undo this change.
        try {
            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();
            logInResponseJsonObject.getJSONObject("data").getJSONObject("taximeter").remove("costHourWaiting");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("taximeter").put("costHourWaiting", waitingHourCost);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Tarifa hora de espera para las carreras de la empresa
     *
     * @return waitingHourCostCompany
     */
    public double getWaitingHourCostCompany(){

        // Service-level company waiting rate, 0.0 when no service document is stored.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("costHourWaitingCompany");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Tarifa hora de espera para las carreras del driver
     *
     * @return waitingHourCostDriver
     */
    public double getWaitingHourCostDriver(){

        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("costHourWaitingVehicle");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * The taximeter parameters from here on are read from data.taximeter of the login document.
     * Numeric ones return 0.0 or 0 when missing, so a missing taximeter section yields zeros
     * rather than an error.
     */
    public double getFixDistanciaTaximetro(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterFix1Distance");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads taximeterFix1Time, or 0.0 when absent.
     */
    public double getFixTiempoTaximetro(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterFix1Time");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads taximeterDelta1Distance, or 0.0 when absent.
     */
    public double getDeltaDistancia(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterDelta1Distance");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads taximeterFix2Distance, the second distance fix of the taximeter section.
     */
    public double getFixDistanciaMayorTaximetro(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterFix2Distance");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads taximeterDelta1TimeSeconds; the value is returned as stored, without unit conversion.
     */
    public double getDeltaTiempo(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterDelta1TimeSeconds");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads taximeterDelta2Distance, or 0.0 when absent.
     */
    public double getDeltaDistanciaMayor(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterDelta2Distance");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads taximeter.flagPull; flagPullUnits is read separately by getFlagPullUnits.
     */
    public double getFlagPullMoney(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("flagPull");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    public double getFlagPullUnits(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("flagPullUnits");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads metersRange, or 0.0 when absent.
     */
    public double getRangoUnidadDistancia(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("metersRange");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads secondsRange, or 0.0 when absent.
     */
    public double getRangoUnidadTiempo(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("secondsRange");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads costMetersRange; the value is returned exactly as stored.
     */
    public double getMetrosConversion(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("costMetersRange");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    public double getSegundosConversion(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("costSecondsRange");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Night surcharge from the login document's taximeter section. The per-service value is read
     * separately by getNightSurcharge.
     */
    public double getRecargoNocturno(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("nightSurcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    public double getRecargoHora(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("hourSurcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    public double getRecargoMensajeria(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("messagingSurcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Returns from inside the catch blocks rather than after them, with the same 0.0 result as its
     * neighbours.
     */
    public double getRecargoAeropuerto(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("airportSurcharge");
        } catch (JSONException e) {
            return 0.0;
        } catch (Exception e){
            return 0.0;
        }
    }

    /**
     * Reads taximeter.holidaySurcharge from the login document. setHolidaySurcharge writes a key
     * of the same name in the service document, which this method does not see.
     */
    public double getRecargoFestivo(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("holidaySurcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    public double getRecargoLlamada(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("callSurcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Text of taximeter.distanceMeasure, or an empty string when absent.
     */
    public String getMetricaDistancia(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("distanceMeasure");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    public String getMetricaTiempo(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("timeMeasure");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Reads gpsTaximeterMaximumIntervalSeconds as an int. A fractional stored value is truncated,
     * for example 7.8 gives 7.
     */
    public int getIntervaloNormalGPSTaximetro(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getInt("gpsTaximeterMaximumIntervalSeconds");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Reads gpsTaximeterMinimumIntervalSeconds, with the same truncation and a default of 0.
     */
    public int getIntervaloRapidoGPSTaximetro(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getInt("gpsTaximeterMinimumIntervalSeconds");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Start time of the night surcharge as stored text. An empty string is returned when absent;
     * no parsing is done here.
     */
    public String getHoraInicioRecargo(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("nightSurchargeStartTime");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * End time counterpart, with an empty-string default.
     */
    public String getHoraFinRecargo(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("nightSurchargeEndTime");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Reads notificationEmail from the taximeter section, not from the driver section.
     */
    public String getNotificationEmail(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("notificationEmail");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Reads service.serviceTip of the service document, not the login taximeter section.
     */
    public double getTip(){

        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("serviceTip");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Reads taximeter.currencyDecimal. A missing value gives false, so amounts count as having no
     * decimals.
     */
    public Boolean hasMonedaConDecimales(){
        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getBoolean("currencyDecimal");
        } catch (JSONException e) {
            return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Formula text returned exactly as stored; nothing here evaluates it.
     */
    public String getTaximeterVariablesDisplayFormula(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("taximeterDisplayVariablesFormula");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Reads taxi meter formula text, or an empty string when absent.
     */
    public String getTaximeterFormula(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("taximeterFormula");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Reads surchargesAndDiscount as a string. A nested object or array stored under this key is
     * returned in its JSON text form.
     */
    public String getTaximeterSurchargesAndDiscount(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getString("surchargesAndDiscount");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Minimum distance condition, 0.0 when absent.
     */
    public double getCondicionalDistancia(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterMinimumDistance");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Minimum speed condition, 0.0 when absent.
     */
    public double getCondicionalVelocidad(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterMinimumSpeed");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Minimum GPS precision condition, 0.0 when absent.
     */
    public double getCondicionalPrecisionGPS(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("taximeterMinimumPrecision");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Constant 60; the login document is not consulted.
     */
    public int getGPSInterval(){
        return 60;
    }

    /**
     * Unlike getTariffArray, a failure here returns null, so callers must check for null before
     * iterating.
     */
    public JSONArray getJsonArrayPredefinedMessages(){
        JSONArray jsonArrayPredefinedMessages= null;
        try {
            jsonArrayPredefinedMessages= getJsonObjectLogInResponse().getJSONObject("data").getJSONArray("predefinedMessages");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonArrayPredefinedMessages;
    }

    /**
     * Returns null when the login document or its tags array is missing, with the exception
     * printed.
     */
    public JSONArray getJsonArrayTags(){
        JSONArray jsonArrayTags= null;
        try {
            jsonArrayTags= getJsonObjectLogInResponse().getJSONObject("data").getJSONArray("tags");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonArrayTags;
    }

    /**
     * Replaces data.tags as a whole. The array object is placed into the document and serialised
     * right away, so later changes to it are not stored.
     */
    public void setJsonArrayTags(JSONArray tags){
        try {
            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();

            try {logInResponseJsonObject.getJSONObject("data").remove("tags");} catch (Exception e){}
            logInResponseJsonObject.getJSONObject("data").put("tags", tags);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Preference value. It is "0" when unset, after finishService or after logoutDriver.
     */
    public String getTaxiServiceRemoteID(){
        return session.getSharedPreferences().getString(AppSettings.TAXI_SERVICE_REMOTE_ID, "0");
    }

    /**
     * Reads the preference written by setTaxiServiceUniqueID, not service.uniqueId inside the
     * document. Both default to "0".
     */
    public String getTaxiServiceUniqueID(){
        return session.getSharedPreferences().getString(AppSettings.TAXI_SERVICE_UNIQUE_ID, "0");
    }

    /**
     * Hora del servicio reservado
     * @return pickUpTime
     */
    public String getServicePickUpTime(){

        // Scheduled pickup time text from service.pickUpTime, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("pickUpTime");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Estado remoto del servicio
     * @return remoteStateCode
     */
    public int getServiceRemoteStateCode(){
        // getInt converts a numeric string, so a code stored by setServiceRemoteStateCode as "4"
        // reads back as 4. A non-numeric string reads back as 0.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("remoteStatusCode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Devuelve la fuente del servicio
     * @return source
     */
    public String getServiceSource(){

        // Text of service.source, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("source");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Estado del servicio
     * @return state
     */
    public String getServiceState(){

        // Text status from service.status; the numeric form is read by getServiceStateCode.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("status");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * StatusCode del servicio
     * @return statusCode
     */
    public int getServiceStateCode(){

        // Reads service.statusCode with getInt, so a numeric string written by setServiceStateCode
        // is converted back to an int.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("statusCode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Setea el statusCode del servicio
     *
     * @param  statusCode
     */
    public void setServiceStateCode(String statusCode){

        // The code is stored as a string; getServiceStateCode reads it with getInt, so "3" reads
        // as 3 and "x" as 0.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("statusCode");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("statusCode", statusCode);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Obtener el Tipo de servicio
     * @return type
     */
    public String getServiceType(){

        // Text of service.type, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("type");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Codigo de tipo de servicio
     * @return typeCode
     */
    public int getServiceTypeCode(){

        // Reads service.typeCode, or 0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("typeCode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * UniqueId del servicio
     * @return uniqueId
     */
    public String getServiceUniqueId(){

        // Defaults to "0", matching the preference default of getTaxiServiceUniqueID.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("uniqueId");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "0";
    }

    /**
     * Setea el uniqueID del servicio
     *
     * @param  uniqueID
     */
    public void setServiceUniqueID(String uniqueID){
        // put overwrites any existing uniqueId. The plain service setter is used here, so the
        // in-memory copy is the object just edited rather than a reparse.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("uniqueId", uniqueID);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Setea el estado remoto del servicio
     *
     * @param  remoteStatusCode
     */
    public void setServiceRemoteStateCode(String remoteStatusCode){

        // The remote status is stored as text, like the status code setter, and read back with
        // getInt.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("remoteStatusCode");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("remoteStatusCode", remoteStatusCode);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Obtener el id del servicio taxi
     *
     * @return id
     */
    public int getServiceId(){

        // Reads service.id, or 0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("id");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Setea el id del servicio taxi
     * @param  serviceId
     */
    public void setServiceId(int serviceId){

        // Overwrites service.id; no preference key changes.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("id");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("id", serviceId);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Direccion destino del servicio taxi
     *
     * @return destinyAddress
     */
    public String getServiceDestinyAddress(){

        // Text of service.destinyAddress, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("destinyAddress");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Setea la direccion destino del taxi
     * @param  destinyAddress
     */
    public void setServiceDestinyAddress(String destinyAddress){

        // Overwrites service.destinyAddress in the stored document.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("destinyAddress");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("destinyAddress", destinyAddress);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Obtener el complemento de la direccion destino del servicio taxi
     *
     * @return destinyAddressComplement
     */
    public String getServiceDestinyAddressComplement(){

        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("destinyAddressComplement");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Obtener la ciudad de destino del servicio taxi
     *
     * @return destinyCity
     */
    public String getServiceDestinyCity(){

        // Text of service.destinyCity, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("destinyCity");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Setea la ciudad de destino del servicio
     * @param  destinyCity
     */
    public void setServiceDestinyCity(String destinyCity){

        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("destinyCity");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("destinyCity", destinyCity);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Setea el complemento de la direccion destino del servicio taxi
     * @param  destinyComplement
     */
    public void setServiceDestinyComplement(String destinyComplement){

        // Writes service.destinyComplement; nothing is stored if the service object is missing.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("destinyComplement");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("destinyComplement", destinyComplement);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Devuelve la Latitud del destino del servicio taxi
     *
     * @return destinyLatitude
     */
    public double getServiceDestinyLatitude(){

        // Returns 0.0 when absent, which cannot be told apart from a real zero coordinate.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("destinyLatitude");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Setea la latitud del destino del pasajero
     *
     * @param  destinyLatitude
     */
    public void setServiceDestinyLatitude(double destinyLatitude){
        // Stores the latitude as a double. org.json rejects NaN, so an unknown coordinate passed
        // as NaN is logged and not stored.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("destinyLatitude");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("destinyLatitude", destinyLatitude);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Obtenemos la Longitud del destino del servicio taxi
     *
     * @return destinyLongitude
     */
    public double getServiceDestinyLongitude(){

        // Same 0 default as the latitude getter.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("destinyLongitude");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Setea la longitud del destino del pasajero
     *
     * @param  destinyLongitude
     */
    public void setServiceDestinyLongitude(double destinyLongitude){
        // Same storage and NaN rule as the destination latitude setter.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("destinyLongitude");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("destinyLongitude", destinyLongitude);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Marca la llegada del vehiculo y guarda la fecha actual de llegada
     *
     * @param  driverArrived
     */
    public void setServiceDriverArrived(Boolean driverArrived){
        // Writes the flag and also overwrites arrivedDate with the current time whatever the
        // flag's value, so passing false still changes the date read by
        // getServiceDriverArrivedDate.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("vehicle").remove("arrived");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("vehicle").put("arrived", driverArrived);

            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("vehicle").remove("arrivedDate");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("vehicle").put("arrivedDate", Utils.currentDateTimeString());

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Marca la llegada del pasajero
     *
     * @param  passengerArrived
     */
    public void setServicePassengerArrived(Boolean passengerArrived){
        // Only the passenger arrived flag changes. No timestamp is recorded, unlike
        // setServiceDriverArrived.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("passenger").remove("arrived");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("passenger").put("arrived", passengerArrived);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Guarda la fecha actual como hora de recogida del pasajero
     *
     * @param  passengerPickedUp
     */
    public void setServicePassengerPickedUp(Boolean passengerPickedUp){
        // The argument is not used. Each call replaces pickedUpAt with the current time, so a
        // second call moves the recorded pickup time forward.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("passenger").remove("pickedUpAt");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("passenger").put("pickedUpAt", Utils.currentDateTimeString());

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();

        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Ubicacion de recogida solicitada del servicio taxi
     *
     * @return originAddress
     */
    public String getServiceOriginAddress(){

        // Text of service.originAddress, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("originAddress");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Setea un nuevo origen del servicio taxi
     * @param  originAddress
     */
    public void setServiceOriginAddress(String originAddress){

        // Overwrites service.originAddress; nothing is stored without a current service document.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("originAddress");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("originAddress", originAddress);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Devuelve el complemento del origen solicitado en el servicio
     *
     * @return originAddressComplement
     */
    public String getServiceOriginAddressComplement(){

        // Reads service.originAddressComplement, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("originAddressComplement");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Ciudad de recogida solicitada en el servicio
     *
     * @return originCity
     */
    public String getServiceOriginCity(){

        // Text of service.originCity, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("originCity");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * setear la ciudad de recogida el servicio tax
     * @param  originCity
     */
    public void setServiceOriginCity(String originCity){

        // Writes service.originCity into the stored document.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("originCity");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("originCity", originCity);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * setear el complemento de la direccion de recogida del servicio taxi
     * @param  originComplement
     */
    public void setServiceOriginComplement(String originComplement){

        // Writes service.originComplement; a missing service object means nothing is stored.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("originComplement");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("originComplement", originComplement);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * setear la latitud de recogida del servicio taxi
     * @param  originLatitude
     */
    public void setServiceOriginLatitude(double originLatitude){

        // Stores the origin latitude as a double; NaN or infinite values are rejected and logged.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("originLatitude");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("originLatitude", originLatitude);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * setear la longitud de recogida del servicio taxi
     * @param  originLongitude
     */
    public void setServiceOriginLongitude(double originLongitude){

        // Same rules as the origin latitude setter.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("originLongitude");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("originLongitude", originLongitude);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Latitud del origen del servicio taxi
     * @return originLatitude
     */
    public double getServiceOriginLatitude(){

        // Returns 0 when absent, like the destination coordinates.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("originLatitude");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Longitud del origen del servicio taxi
     * @return originLongitude
     */
    public double getServiceOriginLongitude(){

        // Same 0 default as the origin latitude getter.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("originLongitude");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Nombre del passenger en el servicio taxi
     * @return passengerName
     */
    public String getServiceClientName(){

        // Passenger name from data.passenger of the service document, not the driver name from the
        // login document.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("name");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Apellido del passenger en el servicio taxi
     * @return passengerLastname
     */
    public String getServiceClientLastname(){

        // Passenger last name, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("lastname");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Nombre completo del passenger en el servicio taxi
     * @return {Name + " " + LastName}
     */
    public String getServiceClientFullName(){

        // Parses the stored document twice. If either part is missing the result is empty instead
        // of a half name.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("name")
                    + " " + getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("lastname");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * identificador del passenger en el servicio taxi
     * @return id
     */
    public int getServiceClientId(){

        // Reads passenger.id, or 0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getInt("id");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Numero del passenger en el servicio taxi
     * @return passengerMobileNumber
     */
    public String getServiceClientMobileNumber(){

        // Reads passenger.cellphoneNumber, a different key name from the driver's mobileNumber.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("cellphoneNumber");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Returns "cliente" when the type is missing, not an empty string like the other passenger
     * getters.
     */
    public String getServiceClientType(){

        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("type");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "cliente";
    }

    /**
     * Obtenemos el metodo de pago del passenger en el servicio taxi
     *
     * @return paymentMode
     */
    public String getServicePaymentMode(){
        // Payment mode text from service.paymentMode, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("paymentMode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Obtenemos el codigo del metodo de pago del passenger en el servicio taxi
     *
     * @return idPaymentMode
     */
    public int getServicePaymentModeCode(){
        // Reads service.idPaymentMode, or 0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("idPaymentMode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Obtenemos el valor del servicio
     *
     * @return tripCost
     */
    public double getTripCost(){

        // Reads the value stored by setTripCost, or 0.0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("tripCost");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Obtenemos el valor del descuento del servicio
     *
     * @return discount
     */
    public double getTripDiscount(){

        // Reads service.discount, the key that setTripDiscount writes.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("discount");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Obtenemos el valor del recargo del servicio
     *
     * @return surcharge
     */
    public double getTripSurcharge(){

        // Reads service.surcharge, the key written by setTripSurcharge.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("surcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Guarda la informacion de la liquidacion del servicio
     */

    public void setJsonObjectLiquidation(String liquidation){
        // The liquidation is stored as a string value inside the service object, not as a nested
        // object. It sits as escaped text in the stored document and comes back unchanged from
        // getJsonStringObjectLiquidation.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            try{
                taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("jsonServiceLiquidation");
            } catch (Exception e){}
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("jsonServiceLiquidation", liquidation);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored liquidation text or an empty string. Unlike most getters here, a failure
     * is logged.
     */
    public String getJsonStringObjectLiquidation(){

        try {

            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("jsonServiceLiquidation");

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }

        return "";
    }

    /**
     * Obtenemos el tag voucherBookCode
     *
     * @return voucherBookCode
     */
    public String getVoucherBookCode(){

        // Text of service.voucherBookCode, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("voucherBookCode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Obtenemos el tag voucherCompanyCode
     *
     * @return voucherCompanyCode
     */
    public String getVoucherCompanyCode(){

        // Text of service.voucherCompanyCode, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("voucherCompanyCode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Obtenemos el tag voucherCompanyId
     *
     * @return voucherCompanyId
     */
    public int getVoucherCompanyId(){

        // Reads service.voucherCompanyId, or 0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("voucherCompanyId");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Obtenemos el tag voucherPassword
     *
     * @return voucherPassword
     */
    public String getVoucherPassword(){

        // Text of service.voucherPassword, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("voucherPassword");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Obtenemos el tag voucherValueCompany
     *
     * @return voucherValueCompany
     */
    public double getVoucherValueCompany(){

        // Reads the value written by setVoucherValueCompany, or 0.0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("voucherValueCompany");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Obtenemos el tag voucherCode
     *
     * @return voucherCode
     */
    public String getVoucherCode(){

        // Text of service.voucherCode, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("voucherCode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Obtenemos el valor de las unidades del voucher
     *
     * @return voucherUnits
     */
    public double getVoucherUnits(){

        // Reads the value written by setVoucherUnits, or 0.0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("voucherUnits");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Obtenemos el valor del driver del voucher
     *
     * @return voucherValueDriver
     */
    public double getVoucherValueDriver(){

        // Reads the value written by setVoucherValueDriver, or 0.0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("voucherValueDriver");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Nombre del solicitante del servicio programado
     * @return applicantName
     */
    public String getScheduledServiceApplicantName(){

        // Reads passenger.applicantName of the service document, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("applicantName");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Writes passenger.applicantName. The passenger object must exist, otherwise the exception is
     * logged and nothing is stored.
     */
    public void setScheduledServiceApplicantName(String applicantName){
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("passenger").remove("applicantName");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("passenger").put("applicantName", applicantName);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());

        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Expediente del vehiculo del cliente en el servicio programado
     * @return vehicleExpedient
     */
    public String getScheduledServiceVehicleExpedient(){

        // Reads passenger.clientVehicleExpedient, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("clientVehicleExpedient");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Placa del vehiculo del cliente en el servicio programado
     * @return vehiclePlate
     */
    public String getScheduledServiceVehiclePlate(){

        // Reads passenger.clientVehiclePlate, not the driver's plate from the login document.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("passenger").getString("clientVehiclePlate");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Get the date of creation in the taxi service response
     *
     * @return createdAt
     */
    public String getServiceCreatedAt(){

        // Creation time as stored text, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("createdAt");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Get the date of the started service in the taxi service response
     *
     * @return startedAt
     */
    public String getServiceStartedAt(){

        // Start time as stored text, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("startedAt");
        } catch (JSONException e) {

        } catch (Exception e){

        }
        return "";
    }

    /**
     * Get the date of the finished service in the taxi service response
     *
     * @return finishedAt
     */
    public String getServiceFinishedAt(){

        // Returns the timestamp written by setServiceFinishedAt, or an empty string.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("finishedAt");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Guarda la fecha actual como fin del servicio; el parametro no se usa
     *
     * @param  finishedAt
     */
    public void setServiceFinishedAt(String finishedAt){

        // Each call replaces finishedAt with the current time from Utils, so calling it again
        // moves the finish time forward.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("finishedAt");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("finishedAt", Utils.currentDateTimeString());

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Obtener la observacion del servicio taxi
     * @return observation
     */
    public String getServiceObservation(){

        // Reads the plural key observations, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("observations");
        } catch (JSONException e) {

        } catch (Exception e){
        }

        return "";
    }

    /**
     * Obtener el modo de despacho del servicio
     * @return dispatchTime
     */
    public String getServiceDispatchTime(){

        // Reads service.dispatchMode, or an empty string when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getString("dispatchMode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return "";
    }

    /**
     * Obtener el codigo del modo de despacho del servicio
     * @return idDispatchTime
     */
    public int getServiceDispatchTimeCode(){

        // Reads service.idDispatchMode, or 0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getInt("idDispatchMode");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0;
    }

    /**
     * Costo estimado del servicio
     * @return estimatedCost
     */
    public double getServiceFareQuote(){
        // Reads service.estimatedCost, or 0.0 when absent.
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("estimatedCost");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Setea el recargo festivo del servicio
     *
     * @param  holidaySurcharge
     */
    public void setHolidaySurcharge(double holidaySurcharge){

        // Stored in the service document, separate from the holidaySurcharge rate that
        // getRecargoFestivo reads from the login document.
        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("holidaySurcharge");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("holidaySurcharge", holidaySurcharge);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Reads the service-level value written by setHolidaySurcharge.
     */
    public double getHolidaySurcharge(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("holidaySurcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * Service-level night surcharge, separate from the taximeter rate returned by
     * getRecargoNocturno.
     */
    public void setNightSurcharge(double nightSurcharge){

        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("nightSurcharge");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("nightSurcharge", nightSurcharge);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Reads service.nightSurcharge, or 0.0 when absent.
     */
    public double getNightSurcharge(){
        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("nightSurcharge");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 0.0;
    }

    /**
     * The driver's riding rate uses the key costHourRidingVehicle, which setRidingHourCostDriver
     * writes.
     */
    public double getRidingHourCostDriver(){

        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("costHourRidingVehicle");
        } catch (JSONException e) {
        } catch (Exception e){}
        return 0.0;
    }

    /**
     * Riding rate from the login document's taximeter section. The Company and Driver variants
     * read the service document.
     */
    public double getRidingHourCost(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("taximeter").getDouble("costHourRiding");
        } catch (JSONException e) {
        } catch (Exception e){}
        return 0.0;
    }

    public double getRidingHourCostCompany(){

        try {
            return getJsonObjectTaxiServiceResponse().getJSONObject("data").getJSONObject("service").getDouble("costHourRidingCompany");
        } catch (JSONException e) {
        } catch (Exception e){}
        return 0.0;
    }

    /**
     * Edits the login document's taximeter section. setJsonTaximeterConfigurationResponse replaces
     * that section and can undo this change.
     */
    public void setRidingHourCost(double ridingHourCost){

        try {
            JSONObject logInResponseJsonObject= getJsonObjectLogInResponse();
            logInResponseJsonObject.getJSONObject("data").getJSONObject("taximeter").remove("costHourRiding");
            logInResponseJsonObject.getJSONObject("data").getJSONObject("taximeter").put("costHourRiding", ridingHourCost);

            this.logInResponseJsonObject= logInResponseJsonObject;
            setJsonStringLogInResponse(this.logInResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Stores service.costHourRidingCompany, which getRidingHourCostCompany reads.
     */
    public void setRidingHourCostCompany(double ridingHourCostCompany){

        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("costHourRidingCompany");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("costHourRidingCompany", ridingHourCostCompany);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * Stores service.costHourRidingVehicle, which getRidingHourCostDriver reads.
     */
    public void setRidingHourCostDriver(double ridingHourCostDriver){

        try {

            JSONObject taxiServiceResponseJsonObject= getJsonObjectTaxiServiceResponse();
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").remove("costHourRidingVehicle");
            taxiServiceResponseJsonObject.getJSONObject("data").getJSONObject("service").put("costHourRidingVehicle", ridingHourCostDriver);

            this.taxiServiceResponseJsonObject= taxiServiceResponseJsonObject;
            setJsonStringTaxiServiceResponse(this.taxiServiceResponseJsonObject.toString());
        } catch (JSONException e) {
            Log.e("JSONException: ", e.getMessage());
            e.printStackTrace();
        } catch (Exception e){
            Log.e("Exception: ", e.getMessage());
        }
    }

    /**
     * The default 50000.0 applies when configuration.voucherMaximumValue is missing.
     */
    public double getServiceVoucherMaximumValue(){

        try {
            return getJsonObjectLogInResponse().getJSONObject("data").getJSONObject("configuration").getDouble("voucherMaximumValue");
        } catch (JSONException e) {
        } catch (Exception e){}

        return 50000.0;
    }

    /**
     * Constant; neither document is read.
     */
    public double getServiceVoucherMaximumUnits(){
        return 906.0;
    }

}
