/*
 * Gathers the driver app's fixed settings as static fields of one class: the names of its local
 * database and preferences store, the string keys under which login, service, chat message and
 * taximeter values are saved or passed, the host and port of its socket link, the action strings
 * of its broadcasts, and sound, vibration and server values. Nothing here runs or keeps state;
 * other classes read the fields through the class name. Each key and action is looked up by its
 * exact string, so keys that differ only in a prefix or suffix still name separate entries.
 */
package com.mibenix.taxiseguro.taxsur.driver.config;

import com.mibenix.taxiseguro.taxsur.driver.R;

/**
 * Every member is static and no constructor is declared, so Java adds a public no-argument one; an
 * instance would carry no data of its own.
 */
public class AppSettings
{
    /**
     * If handed to Android as a database name, this string also becomes the file name on the
     * device, so changing it makes the app open a new, empty database and leaves the old file
     * behind.
     */
    public static final String DATABASE_NAME = "TaxiSeguroConductorDataBaseMibenix";
    /**
     * Android keeps one preferences file per name, so a new string here would not see values saved
     * under the old one.
     */
    public static final String SHARED_PREFERENCES_NAME = "TaxiSeguroConductorSharedPreferencesMibenix";
    /**
     * The app's screens take their broadcasts only from senders holding this signature permission,
     * that is from the app itself (declared and used in the manifest).
     */
    public static final String BROADCAST_PERMISSION = "com.mibenix.taxiseguro.taxsur.driver.permission.BROADCAST";

    /**
     * Unlike the final constants, these keys are plain static fields, so the compiler does not
     * inline them and they cannot serve as case labels in a switch. The stored string, not the
     * Java name, is what matters: renaming a constant is harmless, but editing its value makes
     * anything saved under the old string unreachable.
     */
    public static String KEY_CURRENT_APP_VERSION            = "app_current_version";
    public static String KEY_NEW_APP_VERSION                = "app_new_version";
    /**
     * These two are final, and their strings differ from those of KEY_TAXIMETER_START_TIME and
     * KEY_TAXIMETER_END_TIME by the word service, so the two pairs refer to separate entries.
     */
    public static final String KEY_TAXIMETER_SERVICE_CREATED_AT   = "taximeter_service_start_time";
    public static final String KEY_TAXIMETER_SERVICE_FINISHED_AT  = "taximeter_service_end_time";
    public static int SPLASH_TIMEOUT = 3000;
    /**
     * With Android's NotificationManager, a second post using the same id replaces the first
     * instead of adding another, so any other notification needs a different number to avoid
     * overwriting this one.
     */
    public static int CHAT_NOTIFICATION_ID = 1; // Unique and fixed.
    public static String KEY_ALARM_ID = "alarm_id";
    public static String KEY_LOGIN_RESPONSE = "login_response";
    public static String KEY_TAXI_SERVICE_RESPONSE = "taxi_service_response";
    public static String KEY_AIRPORT_SERVICE_RESPONSE = "airport_service_response";
    public static String IS_LOGIN = "is_logged_in";
    public static String HAS_INTERNET = "internet_state";
    public static String CAN_GET_LOCATION = "can_get_location";
    public static String TAXI_SERVICE_ACCEPTED_MISSED_ID = "taxi_service_accepted_missed_id";
    public static String TAXI_SERVICE_LOCAL_ID = "taxi_service_local_id";
    public static String TAXI_SERVICE_REMOTE_ID = "taxi_service_remote_id";
    public static String TAXI_SERVICE_UNIQUE_ID = "taxi_service_unique_id";
    public static String KEY_VEHICLE_STATE = "user_taxi_state";
    public static String HAS_A_TAXI_SERVICE = "has_a_taxi_service";
    public static String HAS_A_TAXIMETER_SERVICE = "has_a_taximeter_service";
    public static String HAS_TO_CONFIRM_PAYMENT = "has_to_confirm_payment";
    public static String KEY_VOUCHER_VALUE = "voucher_value";
    public static String KEY_VOUCHER_UNITS = "voucher_units";
    public static String KEY_TARIFF_VALUE = "tariff_value";
    public static String KEY_TARIFF_NAME = "tariff_name";
    public static String KEY_SERVICE_ID = "service_id";
    public static String KEY_SERVICE_PAYMENT_MODE_CODE = "service_payment_mode_code";
    public static String KEY_SERVICE_TYPE_CODE = "service_type_code";
    public static String KEY_SERVICE_STATE = "service_state";
    public static String KEY_SERVICE_CREATED_AT = "service_created_at";
    public static String KEY_SERVICE_CANCELED_AT = "service_canceled_at";
    public static String KEY_SERVICE_LATITUDE_DESTINY = "service_longitude_destiny";
    public static String KEY_SERVICE_LONGITUDE_DESTINY = "service_latitude_destiny";
    public static String KEY_SERVICE_CLIENT_ID = "service_client_id";
    public static String KEY_SERVICE_CLIENT_DNI = "service_client_dni";
    public static String KEY_SERVICE_CLIENT_FULL_NAME = "service_client_full_name";
    public static String KEY_SERVICE_CLIENT_TYPE = "service_client_type";
    public static String KEY_MESSAGE_DRIVER_ID = "message_driver_id";
    public static String KEY_MESSAGE_SENDER_ID = "message_sender_id";
    public static String KEY_MESSAGE_CONTENT = "message_content";
    public static String KEY_TAXIMETER_VALUE = "taximeter_value";
    public static String KEY_TAXIMETER_DISTANCE = "taximeter_distance";
    public static String KEY_TAXIMETER_WAITING_TIME = "taximeter_waiting_time";
    public static String KEY_TAXIMETER_UNITS = "taximeter_units";
    public static String KEY_TAXIMETER_START_TIME = "taximeter_start_time";
    public static String KEY_TAXIMETER_END_TIME = "taximeter_end_time";
    public static String KEY_TAXIMETER_LAST_LATITUDE = "taximeter_last_latitude";
    public static String KEY_TAXIMETER_LAST_LONGITUDE = "taximeter_last_longitude";
    public static String KEY_TAXIMETER_CURRENT_LATITUDE = "taximeter_current_latitude";
    public static String KEY_TAXIMETER_CURRENT_LONGITUDE = "taximeter_current_longitude";
    public static String KEY_TAXIMETER_LOG = "taximeter_log";
    public static String KEY_CURRENT_TAXIMETER_SERVICE_LOCAL_ID = "taximeter_service_local_id";
    public static String KEY_CURRENT_TAXIMETER_SERVICE_REMOTE_ID = "taximeter_service_remote_id";
    public static String KEY_CURRENT_TAXIMETER_SERVICE_STATE = "taximeter_service_state";

    // Sockets
    public static final Boolean TRIP_MODE = false;
    /**
     * Read together with SERVER_GTS_PORT; 60245 lies within the TCP port range of 0 to 65535, in
     * the dynamic block that starts at 49152.
     */
    public static final String SERVER_GTS_IP = "dispatch.example";
    public static final int SERVER_GTS_PORT = 60245;

    // Broadcasts
    public static final String BROADCAST_NEW_LOCATION = "com.mibenix.taxiseguro.geotaxi.driver.newlocation";
    public static final String BROADCAST_TAXIMETER_SERVICE_DESTROYED = "com.mibenix.taxiseguro.geotaxi.driver.taximeterservicedestroyed";
    public static final String BROADCAST_NEW_MESSAGE = "com.mibenix.taxiseguro.geotaxi.driver.newmessage";
    public static final String BROADCAST_NEW_TAXIMETER = "com.mibenix.taxiseguro.geotaxi.driver.newtaximeter";
    public static final String BROADCAST_HAS_INTERNET = "com.mibenix.taxiseguro.geotaxi.driver.hasinternet";
    public static final String BROADCAST_CAN_GET_LOCATION = "com.mibenix.taxiseguro.geotaxi.driver.cangetlocaction";
    public static final String BROADCAST_ALARM_ACKNOWLEDGE = "com.mibenix.taxiseguro.geotaxi.driver.alarmacknowledge";
    public static final String BROADCAST_TAXI_STATE_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxistateack";
    public static final String BROADCAST_TAXI_SERVICE_OFFER_ASSIGNED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiserviceofferassignedack";
    public static final String BROADCAST_TAXI_SERVICE_SCHEDULED_OFFER_ASSIGNED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiservicescheduledofferassignedack";
    public static final String BROADCAST_TAXI_SERVICE_SCHEDULED_CANDIDATE_ASSIGNED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiservicescheduledcandidatessignedack";
    public static final String BROADCAST_TAXI_SERVICE_ABOARD_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiserviceaboardedack";
    public static final String BROADCAST_TAXI_SERVICE_DRIVER_ARRIVED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiservicedriverarrivedack";
    public static final String BROADCAST_TAXI_SERVICE_CANCELED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiservicecanceledack";
    public static final String BROADCAST_TAXI_SERVICE_FINISHED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiservicefinishedack";
    public static final String BROADCAST_TAXI_SERVICE_ACCEPTED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.taxiserviceacceptedack";
    public static final String BROADCAST_APP_NEW_VERSION = "com.mibenix.taxiseguro.geotaxi.driver.newversion";
    public static final String BROADCAST_AIRPORT_SERVICE_ACCEPTED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.airportserviceacceptedack";
    public static final String BROADCAST_AIRPORT_SERVICE_CANDIDATE_ASSIGNED_ACK = "com.mibenix.taxiseguro.geotaxi.driver.airportservicecandidatessignedack";
    public static final String BROADCAST_LOGOUT_NOW = "com.mibenix.taxiseguro.geotaxi.driver.logoutnow";

    // Settings
    public static final int DATABASE_VERSION = 18;
    /**
     * Each sound is an int resource id generated in R for a file under res/raw, not the audio
     * itself; it has to be resolved through a Context, for example with MediaPlayer.create, before
     * anything plays.
     */
    public static final int SOUND_NEW_MESSAGE = R.raw.new_message;
    public static final int SOUND_NEW_SERVICE = R.raw.taxi_seguro_woman;
    public static final int SOUND_NOTIFICATION = R.raw.notification;
    /**
     * As an int it widens without a cast wherever Android's vibrate methods expect a long
     * duration.
     */
    public static final int VIBRATION_TIME = 2500; // en ms
    public static final String SERVER_URL = "http://dispatch.example";

}
