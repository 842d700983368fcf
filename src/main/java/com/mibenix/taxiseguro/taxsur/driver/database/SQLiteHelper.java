/*
 * Keeps the driver app's local SQLite store of ride services, chat messages, taximeter readings
 * and GPS locations, opened through SQLiteOpenHelper under a fixed name and schema version.
 * onCreate builds the four tables from the CREATE strings, and onUpgrade drops them and rebuilds
 * them, so any version change erases the stored rows. Each save method fills a ContentValues from
 * its arguments and returns the new row id. The update methods find service rows by
 * service_unique_id or by local id and return how many rows changed. The read methods run SELECTs,
 * walk the cursor row by row and turn each row into a model object, rebuilding RideService objects
 * from the stored service JSON plus its side columns.
 */
package com.mibenix.taxiseguro.taxsur.driver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mibenix.taxiseguro.taxsur.driver.R;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.model.Message;
import com.mibenix.taxiseguro.taxsur.driver.model.RideService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteHelper extends SQLiteOpenHelper{

    // Name of the log
    private static final String LOG = "DatabaseHelper";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * every table and recreates it empty, so all local services, messages, taximeter rows and
     * locations are lost on a schema change.
     */
    private static final int DATABASE_VERSION = 18;

    // Name of the database
    private static final String DATABASE_NAME = "TaxiSeguroConductorDataBaseMibenix";

    // Name of the tables
    private static final String TABLE_LOCATION = "Location";
    private static final String TABLE_SERVICE = "Service";
    private static final String TABLE_MESSAGE = "Message";
    private static final String TABLE_TAXIMETER = "Taximeter";
    private static final String TABLE_LOG = "Log";

    // Common Columns of the tables
    private static final String KEY_CREATED_AT = "createdAt";
    /**
     * id is declared INTEGER PRIMARY KEY in every table, so SQLite fills it as the rowid; that
     * value is what the insert methods return and what updateService matches on.
     */
    private static final String KEY_ID = "id";

    // Location
    private static final String KEY_TRACK_GPS_COL_SERVICE_ID = "service_id";
    private static final String KEY_TRACK_GPS_COL_DRIVER_ID = "driver_id";
    private static final String KEY_TRACK_GPS_COL_TAXI_ID = "taxi_id";
    private static final String KEY_TRACK_GPS_COL_TAXI_STATE = "taxi_state";
    private static final String KEY_TRACK_GPS_COL_LATITUDE = "latitude";
    private static final String KEY_TRACK_GPS_COL_LONGITUDE = "longitude";
    private static final String KEY_TRACK_GPS_COL_ALTITUDE = "altitude";
    private static final String KEY_TRACK_GPS_COL_SPEED = "speed";
    private static final String KEY_TRACK_GPS_COL_BEARING = "bearing";
    private static final String KEY_TRACK_GPS_COL_ACCURACY = "accuracy";
    private static final String KEY_TRACK_GPS_COL_TIME = "time";
    private static final String KEY_TRACK_GPS_COL_DISTANCE = "distanceFromLast";

    //Messages
    private static final String KEY_MESSAGES_COL_DRIVER_ID = "driver_id";
    private static final String KEY_MESSAGES_COL_VEHICLE_ID = "vehicle_id";
    private static final String KEY_MESSAGES_COL_SENDER_ID = "sender_id";
    private static final String KEY_MESSAGES_COL_MESSAGE = "message";

    // Services columns
    private static final String KEY_SERVICE_COL_REMOTE_SERVICE_ID = "remote_service_id";
    private static final String KEY_SERVICE_COL_SERVICE_UNIQUE_ID = "service_unique_id";
    private static final String KEY_SERVICE_COL_DRIVER_ID = "driver_id";
    private static final String KEY_SERVICE_COL_VEHICLE_ID = "vehicle_id";
    private static final String KEY_SERVICE_COL_ASSIGNMENT_MODE = "assignment_mode";
    private static final String KEY_SERVICE_COL_JSON_TAXIMETER_VALUES = "json_taximeter_values";
    private static final String KEY_SERVICE_COL_JSON_SERVICE = "json_service";
    private static final String KEY_SERVICE_COL_JSON_CONFIGURATION = "json_configuration";
    private static final String KEY_SERVICES_COL_EMAILS = "emails";
    private static final String KEY_SERVICE_COL_TYPE = "type";
    private static final String KEY_SERVICE_COL_TYPE_CODE = "type_code";
    private static final String KEY_SERVICES_COL_STATUS = "status";
    private static final String KEY_SERVICES_COL_STATUS_CODE = "status_code";
    private static final String KEY_SERVICES_COL_REMOTE_STATUS_CODE = "remote_status_code";
    private static final String KEY_SERVICES_COL_TOTAL_TIME = "milliseconds";
    private static final String KEY_SERVICES_COL_TOTAL_DISTANCE = "meters";
    private static final String KEY_SERVICES_COL_TOTAL_UNITS = "units";
    private static final String KEY_SERVICES_COL_DISTANCE_UNIT_RANGE = "distance_unit";
    private static final String KEY_SERVICES_COL_TIME_UNIT_RANGE = "time_unit";
    private static final String KEY_SERVICES_COL_UNIT_RANGE = "unit_unit";
    private static final String KEY_SERVICES_COL_DISTANCE_UNIT_COST = "distance_unit_cost";
    private static final String KEY_SERVICES_COL_TIME_UNIT_COST = "time_unit_cost";
    private static final String KEY_SERVICES_COL_TOTAL_DISTANCE_COST = "distance_cost";
    private static final String KEY_SERVICES_COL_TOTAL_TIME_COST = "time_cost";
    private static final String KEY_SERVICES_COL_UNIT_COST = "unit_cost";
    private static final String KEY_SERVICES_COL_TOTAL_UNITS_COST = "unit_cost";
    private static final String KEY_SERVICES_COL_MINIMUM_PRICE = "minimum_price";
    private static final String KEY_SERVICES_COL_FLAG_PULL_MONEY = "flag_pull_money";
    private static final String KEY_SERVICES_COL_FLAG_PULL_UNITS = "flag_pull_units";
    private static final String KEY_SERVICES_COL_TAXIMETER_PRICE = "taximeter_price";
    private static final String KEY_SERVICES_COL_DISTANCE_METRIC = "distance_metric";
    private static final String KEY_SERVICES_COL_TIME_METRIC = "time_metric";
    private static final String KEY_SERVICES_COL_START_TIME = "start_time";
    private static final String KEY_SERVICES_COL_END_TIME = "end_time";

    // Taximeter
    private static final String KEY_TAXIMETER_COL_DRIVER_ID = "driver_id";
    private static final String KEY_TAXIMETER_COL_REMOTE_SERVICE_ID = "remote_service_id";
    private static final String KEY_TAXIMETER_COL_SERVICE_UNIQUE_ID = "service_unique_id";
    private static final String KEY_TAXIMETER_COL_SERVICE_TYPE = "service_type";
    private static final String KEY_TAXIMETER_COL_SERVICE_JSON = "service_json";
    private static final String KEY_TAXIMETER_COL_METRIC = "metric";
    private static final String KEY_TAXIMETER_COL_VALUE = "value";

    /**
     * Kept for getAllMessages, which reads the app name string resource and builds a Controller
     * from it to label each message's sender.
     */
    Context context;

    /**
     * Creating table string
     */
    private static final String CREATE_TABLE_SERVICE = "CREATE TABLE "
            + TABLE_SERVICE
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_SERVICE_COL_REMOTE_SERVICE_ID + " INTEGER,"
            + KEY_SERVICE_COL_SERVICE_UNIQUE_ID + " TEXT,"
            + KEY_SERVICE_COL_DRIVER_ID + " INTEGER,"
            + KEY_SERVICE_COL_VEHICLE_ID + " INTEGER,"
            + KEY_SERVICE_COL_JSON_SERVICE + " TEXT,"
            + KEY_SERVICE_COL_JSON_CONFIGURATION + " TEXT,"
            + KEY_SERVICE_COL_JSON_TAXIMETER_VALUES + " TEXT,"
            + KEY_SERVICE_COL_ASSIGNMENT_MODE + " TEXT,"
            + KEY_SERVICES_COL_EMAILS + " TEXT,"
            + KEY_SERVICES_COL_START_TIME + " DATETIME,"
            + KEY_SERVICES_COL_END_TIME + " DATETIME,"
            + KEY_SERVICE_COL_TYPE + " TEXT,"
            + KEY_SERVICE_COL_TYPE_CODE + " INTEGER,"
            + KEY_SERVICES_COL_STATUS + " TEXT,"
            + KEY_SERVICES_COL_STATUS_CODE + " INTEGER,"
            + KEY_SERVICES_COL_REMOTE_STATUS_CODE + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME" + ")";

    /**
     * Creating table string
     */
    private static final String CREATE_TABLE_MESSAGE = "CREATE TABLE "
            + TABLE_MESSAGE
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_MESSAGES_COL_DRIVER_ID + " INTEGER,"
            + KEY_MESSAGES_COL_VEHICLE_ID + " INTEGER,"
            + KEY_MESSAGES_COL_SENDER_ID + " INTEGER,"
            + KEY_MESSAGES_COL_MESSAGE + " TEXT,"
            + KEY_CREATED_AT + " DATETIME" + ")";


    /**
     * Creating table string
     */
    private static final String CREATE_TABLE_TAXIMETER = "CREATE TABLE "
            + TABLE_TAXIMETER
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TAXIMETER_COL_DRIVER_ID + " INTEGER,"
            + KEY_TAXIMETER_COL_REMOTE_SERVICE_ID + " INTEGER,"
            + KEY_TAXIMETER_COL_SERVICE_UNIQUE_ID + " TEXT,"
            + KEY_TAXIMETER_COL_SERVICE_JSON + " TEXT,"
            + KEY_TAXIMETER_COL_SERVICE_TYPE + " INTEGER,"
            + KEY_TAXIMETER_COL_METRIC + " TEXT,"
            + KEY_TAXIMETER_COL_VALUE + " DOUBLE,"
            + KEY_CREATED_AT + " DATETIME" + ")";


    /**
     * Creating table string
     */
    private static final String CREATE_TABLE_TRACK_GPS = "CREATE TABLE "
            + TABLE_LOCATION
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TRACK_GPS_COL_SERVICE_ID + " INTEGER,"
            + KEY_TRACK_GPS_COL_DRIVER_ID + " INTEGER,"
            + KEY_TRACK_GPS_COL_TAXI_ID + " INTEGER,"
            + KEY_TRACK_GPS_COL_TAXI_STATE + " INTEGER,"
            + KEY_TRACK_GPS_COL_LATITUDE + " DOUBLE,"
            + KEY_TRACK_GPS_COL_LONGITUDE + " DOUBLE,"
            + KEY_TRACK_GPS_COL_ALTITUDE + " DOUBLE,"
            + KEY_TRACK_GPS_COL_SPEED + " DOUBLE,"
            + KEY_TRACK_GPS_COL_BEARING + " DOUBLE,"
            + KEY_TRACK_GPS_COL_ACCURACY + " DOUBLE,"
            + KEY_TRACK_GPS_COL_TIME + " TIME,"
            + KEY_TRACK_GPS_COL_DISTANCE + " DOUBLE,"
            + KEY_CREATED_AT + " DATETIME" + ")";


    /**
     * Only records the name and version; SQLiteOpenHelper opens or creates the file on the first
     * getWritableDatabase or getReadableDatabase call, and that is when onCreate or onUpgrade
     * runs.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Get now datetime
     */
    private String getDateTime(){
        // Produces local wall-clock text in yyyy-MM-dd HH:mm:ss form; every field is zero-padded
        // and ordered from largest unit to smallest, so comparing two such strings as text gives
        // the same order as comparing the times, which getTaximetersAfterDate relies on.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * On create ...
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the four tables; their order doesn't matter because no table references another.
        db.execSQL(CREATE_TABLE_SERVICE);
        db.execSQL(CREATE_TABLE_MESSAGE);
        db.execSQL(CREATE_TABLE_TAXIMETER);
        db.execSQL(CREATE_TABLE_TRACK_GPS);
    }

    /**
     * On Upgrade
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any version difference with no step-by-step migration: the old rows are
        // discarded before onCreate rebuilds empty tables.
        Log.e("onUpgrade", "SI");
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAXIMETER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
        // Log is dropped as well, although onCreate does not create it; IF EXISTS keeps this
        // statement from failing when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);

        // create new tables
        onCreate(db);
    }

    /**
     * Delete all chat messages
     */
    public void deleteAllChatMessages(){
        // A null where clause removes every row for all drivers and vehicles, not just the current
        // pair. The database object is not closed because SQLiteOpenHelper keeps and reuses the
        // open connection.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGE, null, null);
    }

    /**
     * Delete all taximeter records
     */
    public void deleteAllTaximeter(){
        // As with the chat wipe, a null where clause empties the whole Taximeter table regardless
        // of which service the rows belong to.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_TAXIMETER, null, null);
    }

    /**
     * Save location lat/lgn
     */
    public long saveLocation(int driverId, int serviceId, int vehicleId,
                             int vehicleStateCode, double latitude, double longitude,
                             double altitude, float speed, float bearing, float accuracy, long time,
                             double distanceTraveled) {
        // The database reference stays open after the insert; the helper shares one connection
        // across all the methods in this class.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_TRACK_GPS_COL_SERVICE_ID, serviceId);
        values.put(KEY_TRACK_GPS_COL_DRIVER_ID, driverId);
        values.put(KEY_TRACK_GPS_COL_TAXI_ID, vehicleId);
        values.put(KEY_TRACK_GPS_COL_TAXI_STATE, vehicleStateCode);
        values.put(KEY_TRACK_GPS_COL_LATITUDE, latitude);
        values.put(KEY_TRACK_GPS_COL_LONGITUDE, longitude);
        values.put(KEY_TRACK_GPS_COL_ALTITUDE, altitude);
        // speed, bearing and accuracy arrive as float and are stored in DOUBLE (REAL affinity)
        // columns; getAllLocations reads them back with getFloat.
        values.put(KEY_TRACK_GPS_COL_SPEED, speed);
        values.put(KEY_TRACK_GPS_COL_BEARING, bearing);
        values.put(KEY_TRACK_GPS_COL_ACCURACY, accuracy);
        // time is a long; the column is declared TIME, which has NUMERIC affinity in SQLite, so
        // the integer is kept as is and getAllLocations reads it back with getLong.
        values.put(KEY_TRACK_GPS_COL_TIME, time);
        values.put(KEY_TRACK_GPS_COL_DISTANCE, distanceTraveled);
        // createdAt is the local insertion time from getDateTime, separate from the location's own
        // time value passed in time.
        values.put(KEY_CREATED_AT, getDateTime());

        // insert row
        long id = db.insert(TABLE_LOCATION, null, values);

        // id is the new row id, or -1 if SQLiteDatabase.insert failed; callers have to check for
        // -1, because a failed insert does not throw an exception to them.
        return id;
    }

    /**
     * Save chat message
     */
    public long saveMessage(int driverId, int vehicleId, int senderId, String message) {
        // Message rows are keyed by driver and vehicle; getAllMessages reads back the newest rows
        // for the same pair, so both ids must match what the reader will later pass.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_MESSAGES_COL_DRIVER_ID, driverId);
        values.put(KEY_MESSAGES_COL_VEHICLE_ID, vehicleId);
        values.put(KEY_MESSAGES_COL_SENDER_ID, senderId);
        values.put(KEY_MESSAGES_COL_MESSAGE, message);
        values.put(KEY_CREATED_AT, getDateTime());

        // insert row
        long id = db.insert(TABLE_MESSAGE, null, values);

        return id;
    }

    /**
     * Stores a service that already has a remote id, with start and end times as supplied.
     * createdAt and remote_status_code are not put in values, so those columns stay NULL for rows
     * made here.
     */
    public long saveService(int driverId, int vehicleId, int serviceRemoteId,
                            String serviceUniqueId, String jsonService, String jsonConfiguration, String jsonTaximeterValues,
                            String startTime, String endTime, String emails,
                            String serviceType, int serviceTypeCode, String status, int statusCode,
                            String assignmentMode)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVICE_COL_DRIVER_ID, driverId);
        values.put(KEY_SERVICE_COL_VEHICLE_ID, vehicleId);
        values.put(KEY_SERVICE_COL_REMOTE_SERVICE_ID, serviceRemoteId);
        values.put(KEY_SERVICE_COL_SERVICE_UNIQUE_ID, serviceUniqueId);
        values.put(KEY_SERVICE_COL_JSON_SERVICE, jsonService);
        values.put(KEY_SERVICE_COL_JSON_CONFIGURATION, jsonConfiguration);
        values.put(KEY_SERVICE_COL_JSON_TAXIMETER_VALUES, jsonTaximeterValues);
        values.put(KEY_SERVICE_COL_ASSIGNMENT_MODE, assignmentMode);
        values.put(KEY_SERVICES_COL_START_TIME, startTime);
        values.put(KEY_SERVICES_COL_END_TIME, endTime);
        values.put(KEY_SERVICES_COL_EMAILS, emails);
        values.put(KEY_SERVICE_COL_TYPE, serviceType);
        values.put(KEY_SERVICE_COL_TYPE_CODE, serviceTypeCode);
        values.put(KEY_SERVICES_COL_STATUS, status);
        values.put(KEY_SERVICES_COL_STATUS_CODE, statusCode);
        // Returns the local row id, or -1; updateService takes this id, while finishService and
        // updateServiceInformation match on serviceUniqueId instead.
        return db.insert(TABLE_SERVICE, null, values);
    }

    /**
     * Save a new local service (no remote id yet)
     */
    public long saveService(int driverId, int vehicleId, String serviceUniqueId,
                            String jsonService, String jsonConfiguration, String jsonTaximeterValues,
                            String dateCreated, String serviceType, int serviceTypeCode, String status,
                            int statusCode, String assignmentModeRide)
    {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVICE_COL_DRIVER_ID, driverId);
        values.put(KEY_SERVICE_COL_VEHICLE_ID, vehicleId);
        // Remote id 0 stands for no server id yet; updateServiceInformation later overwrites it
        // with the remote id it is given.
        values.put(KEY_SERVICE_COL_REMOTE_SERVICE_ID, 0);
        values.put(KEY_SERVICE_COL_SERVICE_UNIQUE_ID, serviceUniqueId);
        values.put(KEY_SERVICE_COL_JSON_SERVICE, jsonService);
        values.put(KEY_SERVICE_COL_JSON_CONFIGURATION, jsonConfiguration);
        values.put(KEY_SERVICE_COL_JSON_TAXIMETER_VALUES, jsonTaximeterValues);
        values.put(KEY_SERVICE_COL_ASSIGNMENT_MODE, assignmentModeRide);
        values.put(KEY_SERVICES_COL_START_TIME, dateCreated);
        // start_time and end_time both get dateCreated, so the row's end time equals its start
        // until finishService or updateServiceInformation replaces it.
        values.put(KEY_SERVICES_COL_END_TIME, dateCreated);
        // emails starts as the empty string rather than NULL; getAllPendingServices passes this
        // column straight to RideService.setEmail.
        values.put(KEY_SERVICES_COL_EMAILS, "");
        values.put(KEY_SERVICE_COL_TYPE, serviceType);
        values.put(KEY_SERVICE_COL_TYPE_CODE, serviceTypeCode);
        values.put(KEY_SERVICES_COL_STATUS, status);
        values.put(KEY_SERVICES_COL_STATUS_CODE, statusCode);
        // remote_status_code 0 satisfies getAllPendingServices's remote_status_code != 3 test, so
        // a row made here can be listed as pending until a later update stores 3.
        values.put(KEY_SERVICES_COL_REMOTE_STATUS_CODE, 0);
        // createdAt here comes from Utils.currentDateTimeString rather than getDateTime;
        // getServices copies this column into the service JSON's createdAt.
        values.put(KEY_CREATED_AT, Utils.currentDateTimeString());

        return db.insert(TABLE_SERVICE, null, values);
    }

    /**
     * Updates status code, end time, emails and both JSON texts on every row whose
     * service_unique_id equals the argument, and returns how many rows changed, with 0 meaning no
     * row had that id. Remote id and remote status are left as they were.
     */
    public int finishService(String serviceUniqueId, int newStatusCode, String endTime, String newJsonService,
                             String jsonTaximeterValues, String newHasEmailsField)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVICES_COL_STATUS_CODE, newStatusCode);
        values.put(KEY_SERVICES_COL_END_TIME, endTime);
        values.put(KEY_SERVICES_COL_EMAILS, newHasEmailsField);
        values.put(KEY_SERVICE_COL_JSON_SERVICE, newJsonService);
        values.put(KEY_SERVICE_COL_JSON_TAXIMETER_VALUES, jsonTaximeterValues);

        // The id is bound as a ? argument, so any characters in it are matched literally and not
        // read as SQL.
        return db.update(TABLE_SERVICE, values, KEY_SERVICE_COL_SERVICE_UNIQUE_ID + " = ?", new String[]{String.valueOf(serviceUniqueId)});
    }

    /**
     * Appends one metric/value reading for a service. Rows are never updated here, so a service's
     * history is the sequence of its inserts, which getTaximetersByServiceUniqueId reads back in
     * id order.
     */
    public long saveTaximeter(int driverId, String serviceUniqueId, int serviceRemoteId,
                              int serviceConditionCode, String jsonService,
                              String conditionKey, double conditionValue){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_TAXIMETER_COL_DRIVER_ID, driverId);
        values.put(KEY_TAXIMETER_COL_SERVICE_UNIQUE_ID, serviceUniqueId);
        values.put(KEY_TAXIMETER_COL_REMOTE_SERVICE_ID, serviceRemoteId);
        // serviceConditionCode goes into the service_type column, which the getTaximeters methods
        // read back as the service type code.
        values.put(KEY_TAXIMETER_COL_SERVICE_TYPE, serviceConditionCode);
        values.put(KEY_TAXIMETER_COL_SERVICE_JSON, jsonService);
        values.put(KEY_TAXIMETER_COL_METRIC, conditionKey);
        values.put(KEY_TAXIMETER_COL_VALUE, conditionValue);
        // createdAt uses getDateTime's sortable format, the value that getTaximetersAfterDate
        // compares against.
        values.put(KEY_CREATED_AT, getDateTime());

        // insert row
        long id = db.insert(TABLE_TAXIMETER, null, values);

        return id;
    }

    /**
     * Like finishService, but it also writes the remote id and remote status code and leaves the
     * taximeter JSON alone. Example: passing newRemoteStatusCode 3 makes the row fail
     * getAllPendingServices's != 3 test, so it is no longer listed as pending.
     */
    public int updateServiceInformation(String serviceUniqueId, int newStatusCode, int remoteServiceId,
                                        int newRemoteStatusCode, String endTime, String newHasEmailsField,
                                        String newJsonService)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVICE_COL_REMOTE_SERVICE_ID, remoteServiceId);
        values.put(KEY_SERVICES_COL_STATUS_CODE, newStatusCode);
        values.put(KEY_SERVICES_COL_REMOTE_STATUS_CODE, newRemoteStatusCode);
        values.put(KEY_SERVICE_COL_JSON_SERVICE, newJsonService);
        values.put(KEY_SERVICES_COL_END_TIME, endTime);
        values.put(KEY_SERVICES_COL_EMAILS, newHasEmailsField);

        return db.update(TABLE_SERVICE, values, KEY_SERVICE_COL_SERVICE_UNIQUE_ID + " = ?", new String[]{String.valueOf(serviceUniqueId)});
    }

    /**
     * Replaces only json_service, matching on the local id returned by saveService. A null
     * serviceId becomes the text 'null' through String.valueOf and matches no integer id, so 0 is
     * returned.
     */
    public int updateService(Long serviceId,String newJsonService)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVICE_COL_JSON_SERVICE, newJsonService);
        return db.update(TABLE_SERVICE, values, KEY_ID + " = ?", new String[]{String.valueOf(serviceId)});
    }


    /**
     * Returns up to the 40 newest messages for one driver and vehicle, newest first because of
     * ORDER BY id DESC; a caller that wants chronological order must reverse the list.
     */
    public List<Message> getAllMessages(int driverId, int vehicleId) {
        List<Message> list = new ArrayList<>();
        // driverId and vehicleId are ints concatenated into the SQL text, so no quoting or binding
        // is needed for them.
        String selectQuery = "SELECT * FROM " + TABLE_MESSAGE + " WHERE "
                + KEY_MESSAGES_COL_DRIVER_ID + "=" + driverId + " AND "
                + KEY_MESSAGES_COL_VEHICLE_ID + "=" + vehicleId
                + " ORDER BY " + KEY_ID + " DESC LIMIT 40";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {

                int sender = c.getInt(c.getColumnIndex(KEY_MESSAGES_COL_SENDER_ID));
                String message = c.getString(c.getColumnIndex(KEY_MESSAGES_COL_MESSAGE));
                // The app name is the default sender label; it stays for any sender that is
                // neither the driver nor the current service's client, and when the client name
                // lookup throws.
                String name = context.getString(R.string.app_name);
                Boolean itsMe = false;
                String createdAt = c.getString(c.getColumnIndex(KEY_CREATED_AT));

                // A new Controller is built for each row from the stored context; its driver name,
                // client id and client name decide the label.
                Controller controller = new Controller(context);

                // Sender name: the driver, the client's first name, or the app name otherwise
                if (sender == driverId) {
                    name = controller.getDriverFullName();
                    itsMe = true;
                }
                else{
                    // The client match uses the Controller's current service client, so messages
                    // from the client of an earlier service fall back to the app name.
                    if (sender == controller.getServiceClientId()) {
                        try {
                            // split(" ", 2)[0] keeps the first space-separated word, e.g. 'A B C'
                            // gives 'A'; any exception, such as a null name, is swallowed and the
                            // app name stays.
                            name = controller.getServiceClientName().split(" ", 2)[0];
                        } catch (Exception e) {}
                    }
                }

                // itsMe is true only when the sender id equals the driverId argument.
                Message m = new Message(name, message, itsMe, createdAt);
                // adding to list
                list.add(m);
            } while (c.moveToNext());
        }
        // The cursor is closed once every row has been copied; the returned list holds no
        // reference to it.
        c.close();
        return list;
    }

    /**
     * Lists up to 30 newest services for this driver and vehicle with type code 5, local status 3
     * and remote status other than 3. Each row's service JSON is rebuilt into a RideService. A row
     * whose JSON fails to parse adds a null entry, so callers must skip nulls.
     */
    public ArrayList<RideService> getAllPendingServices(int driverId, int vehicleId) {
        ArrayList<RideService> list = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_SERVICE + " WHERE "
                + KEY_SERVICE_COL_DRIVER_ID + "=" + driverId + " AND "
                + KEY_SERVICE_COL_VEHICLE_ID + "=" + vehicleId;

        selectQuery += " AND " + KEY_SERVICE_COL_TYPE_CODE + "=5";
        selectQuery += " AND " + KEY_SERVICES_COL_STATUS_CODE + "=3";
        // In SQLite a NULL remote_status_code makes != 3 evaluate to NULL, so such rows are
        // excluded. The local saveService overload writes 0 and its rows qualify; rows from the
        // other overload keep NULL here and do not.
        selectQuery += " AND " + KEY_SERVICES_COL_REMOTE_STATUS_CODE + "!=3";
        selectQuery += " ORDER BY " + KEY_ID + " DESC LIMIT 30";

        Log.e("getAllPendingServices", selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {

                String serviceUniqueId = c.getString(c.getColumnIndex(KEY_SERVICE_COL_SERVICE_UNIQUE_ID));
                int remoteServiceId = c.getInt(c.getColumnIndex(KEY_SERVICE_COL_REMOTE_SERVICE_ID));
                String jsonService = c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_SERVICE));
                // A NULL configuration or taximeter-values column becomes the empty string, so the
                // JSONObject.put calls below never get null, which would remove the key instead of
                // setting it.
                String configurationJsonService = c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_CONFIGURATION)) == null ? "" : c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_CONFIGURATION));
                String taximeterValuesJsonService = c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_TAXIMETER_VALUES)) == null ? "" : c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_TAXIMETER_VALUES));
                // emails is read only in this method; getServices does not set it on the
                // RideService objects it builds.
                String hasEmailField = c.getString(c.getColumnIndex(KEY_SERVICES_COL_EMAILS));
                RideService rideService = null;

                try {
                    JSONObject jsonServiceObject = new JSONObject(jsonService);
                    Log.e("jsonService DB", jsonService);
                    // configuration and taximeterValues are put into the data object as strings,
                    // not as parsed objects. getJSONObject throws if the stored JSON has no data
                    // object, and that row is then added as null.
                    jsonServiceObject.getJSONObject("data").put("configuration", configurationJsonService);
                    jsonServiceObject.getJSONObject("data").put("taximeterValues", taximeterValuesJsonService);
                    // The RideService is built from the merged JSON, and then the unique id,
                    // remote id and emails are set on it from the row's columns.
                    rideService = new RideService(jsonServiceObject);
                    rideService.setServiceUniqueId(serviceUniqueId);
                    rideService.setServiceRemoteId(remoteServiceId);
                    rideService.setEmail(hasEmailField);

                } catch (JSONException e) {
                    // Both catch blocks only log, and the loop continues with rideService still
                    // null for this row.
                    Log.e("JSONException: ", e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Exception: ", e.getMessage());
                    e.printStackTrace();
                }

                // adding to list
                list.add(rideService);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }


    /**
     * A zero serviceTypeCode or statusCode leaves that filter out. Example: (7, 9, 5, 0) gives
     * WHERE driver_id=7 AND vehicle_id=9 AND type_code=5 ORDER BY id DESC LIMIT 30, which returns
     * type-5 services of any status.
     */
    public ArrayList<RideService> getServices(int driverId, int vehicleId, int serviceTypeCode, int statusCode) {
        ArrayList<RideService> list = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_SERVICE + " WHERE "
                + KEY_SERVICE_COL_DRIVER_ID + "=" + driverId + " AND "
                + KEY_SERVICE_COL_VEHICLE_ID + "=" + vehicleId;

        // Filtering by type code
        if (serviceTypeCode != 0){
            selectQuery += " AND " + KEY_SERVICE_COL_TYPE_CODE + "=" + serviceTypeCode;
        }
        // Filtering by status code
        if (statusCode != 0){
            selectQuery += " AND " + KEY_SERVICES_COL_STATUS_CODE + "=" + statusCode;
        }
        // Order by
        selectQuery += " ORDER BY " + KEY_ID + " DESC LIMIT 30";


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {

                String serviceUniqueId = c.getString(c.getColumnIndex(KEY_SERVICE_COL_SERVICE_UNIQUE_ID));
                int remoteServiceId = c.getInt(c.getColumnIndex(KEY_SERVICE_COL_REMOTE_SERVICE_ID));
                String jsonService = c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_SERVICE));
                String configurationJsonService = c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_CONFIGURATION)) == null ? "" : c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_CONFIGURATION));
                String taximeterValuesJsonService = c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_TAXIMETER_VALUES)) == null ? "" : c.getString(c.getColumnIndex(KEY_SERVICE_COL_JSON_TAXIMETER_VALUES));
                RideService rideService = null;

                try {
                    JSONObject jsonServiceObject = new JSONObject(jsonService);
                    // The JSON's own createdAt is dropped and replaced with the row's createdAt
                    // column. When that column is NULL, as for rows from the first saveService
                    // overload, put with null removes the key, so the service then has no
                    // createdAt.
                    jsonServiceObject.getJSONObject("data").getJSONObject("service").remove("createdAt");
                    jsonServiceObject.getJSONObject("data").getJSONObject("service").put("createdAt", c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                    jsonServiceObject.getJSONObject("data").put("configuration", configurationJsonService);
                    jsonServiceObject.getJSONObject("data").put("taximeterValues", taximeterValuesJsonService);
                    // As in getAllPendingServices, a parse failure adds null to the list.
                    rideService = new RideService(jsonServiceObject);
                    rideService.setServiceUniqueId(serviceUniqueId);
                    rideService.setServiceRemoteId(remoteServiceId);

                } catch (JSONException e) {
                    Log.e("JSONException: ", e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Exception: ", e.getMessage());
                    e.printStackTrace();
                }

                // adding to list
                list.add(rideService);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Returns taximeter rows whose createdAt text sorts after date, in ascending id order. date
     * must use getDateTime's yyyy-MM-dd HH:mm:ss form because the comparison is textual, e.g. a
     * time ending '09:59:59' sorts before one ending '10:00:00' on the same day.
     */
    public List<MyTaximeterTracking> getTaximetersAfterDate(String date) {
        List<MyTaximeterTracking> list = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_TAXIMETER + " WHERE "
                + KEY_CREATED_AT + "> ? ORDER BY " + KEY_ID;
        SQLiteDatabase db = this.getReadableDatabase();
        // The date is bound as a parameter. A null date becomes the text 'null', which sorts after
        // any digit-leading timestamp, so no rows match.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});
        if (c.moveToFirst()) {
            do {

                // Each column is copied into a new MyTaximeterTracking;
                // getTaximetersByServiceUniqueId repeats this same mapping, so a column change has
                // to be made in both methods.
                MyTaximeterTracking myTaximeterTracking = new MyTaximeterTracking();
                myTaximeterTracking.setDriverId(c.getInt(c.getColumnIndex(KEY_TAXIMETER_COL_DRIVER_ID)));
                myTaximeterTracking.setRemoteServiceId(c.getInt(c.getColumnIndex(KEY_TAXIMETER_COL_REMOTE_SERVICE_ID)));
                myTaximeterTracking.setServiceUniqueId(c.getString(c.getColumnIndex(KEY_TAXIMETER_COL_SERVICE_UNIQUE_ID)));
                myTaximeterTracking.setJsonService(c.getString(c.getColumnIndex(KEY_TAXIMETER_COL_SERVICE_JSON)));
                myTaximeterTracking.setServiceTypeCode(c.getInt(c.getColumnIndex(KEY_TAXIMETER_COL_SERVICE_TYPE)));
                myTaximeterTracking.setMetric(c.getString(c.getColumnIndex(KEY_TAXIMETER_COL_METRIC)));
                myTaximeterTracking.setValue(c.getDouble(c.getColumnIndex(KEY_TAXIMETER_COL_VALUE)));
                myTaximeterTracking.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

                // adding to list
                list.add(myTaximeterTracking);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Returns every reading stored for one serviceUniqueId, lowest id first, with no row limit.
     */
    public List<MyTaximeterTracking> getTaximetersByServiceUniqueId(String serviceId) {
        List<MyTaximeterTracking> list = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_TAXIMETER + " WHERE "
                + KEY_TAXIMETER_COL_SERVICE_UNIQUE_ID + "= ? ORDER BY " + KEY_ID;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(serviceId)});
        if (c.moveToFirst()) {
            do {

                MyTaximeterTracking myTaximeterTracking = new MyTaximeterTracking();
                myTaximeterTracking.setDriverId(c.getInt(c.getColumnIndex(KEY_TAXIMETER_COL_DRIVER_ID)));
                myTaximeterTracking.setRemoteServiceId(c.getInt(c.getColumnIndex(KEY_TAXIMETER_COL_REMOTE_SERVICE_ID)));
                myTaximeterTracking.setServiceUniqueId(c.getString(c.getColumnIndex(KEY_TAXIMETER_COL_SERVICE_UNIQUE_ID)));
                myTaximeterTracking.setJsonService(c.getString(c.getColumnIndex(KEY_TAXIMETER_COL_SERVICE_JSON)));
                myTaximeterTracking.setServiceTypeCode(c.getInt(c.getColumnIndex(KEY_TAXIMETER_COL_SERVICE_TYPE)));
                myTaximeterTracking.setMetric(c.getString(c.getColumnIndex(KEY_TAXIMETER_COL_METRIC)));
                myTaximeterTracking.setValue(c.getDouble(c.getColumnIndex(KEY_TAXIMETER_COL_VALUE)));
                myTaximeterTracking.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

                // adding to list
                list.add(myTaximeterTracking);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Returns every stored location for one service and driver with no row limit. There is no
     * ORDER BY, so the row order is whatever SQLite yields, and callers that need time order must
     * sort by time.
     */
    public List<MyTaxiLocation> getAllLocations(int serviceId, int driverId) {
        List<MyTaxiLocation> list = new ArrayList<>();
        // serviceId is compared with the int that saveLocation stored from its serviceId argument,
        // written directly into the SQL text.
        String selectQuery = "SELECT * FROM " + TABLE_LOCATION
                + " WHERE " + KEY_TRACK_GPS_COL_SERVICE_ID + "=" + serviceId
                + " AND " + KEY_TRACK_GPS_COL_DRIVER_ID + "=" + driverId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {

                MyTaxiLocation myTaxiLocation = new MyTaxiLocation();
                myTaxiLocation.setServiceId(c.getInt(c.getColumnIndex(KEY_TRACK_GPS_COL_SERVICE_ID)));
                myTaxiLocation.setDriverId(c.getInt(c.getColumnIndex(KEY_TRACK_GPS_COL_DRIVER_ID)));
                myTaxiLocation.setVehicleId(c.getInt(c.getColumnIndex(KEY_TRACK_GPS_COL_TAXI_ID)));
                myTaxiLocation.setVehicleStateCode(c.getInt(c.getColumnIndex(KEY_TRACK_GPS_COL_TAXI_STATE)));
                myTaxiLocation.setLatitude(c.getDouble(c.getColumnIndex(KEY_TRACK_GPS_COL_LATITUDE)));
                myTaxiLocation.setLongitude(c.getDouble(c.getColumnIndex(KEY_TRACK_GPS_COL_LONGITUDE)));
                myTaxiLocation.setAltitude(c.getDouble(c.getColumnIndex(KEY_TRACK_GPS_COL_ALTITUDE)));
                myTaxiLocation.setSpeed(c.getFloat(c.getColumnIndex(KEY_TRACK_GPS_COL_SPEED)));
                myTaxiLocation.setBearing(c.getFloat(c.getColumnIndex(KEY_TRACK_GPS_COL_BEARING)));
                myTaxiLocation.setAccuracy(c.getFloat(c.getColumnIndex(KEY_TRACK_GPS_COL_ACCURACY)));
                // time comes back as the long given to saveLocation; createdAt, read next, is the
                // separate local insertion text.
                myTaxiLocation.setTime(c.getLong(c.getColumnIndex(KEY_TRACK_GPS_COL_TIME)));
                myTaxiLocation.setDistanceFromLast(c.getDouble(c.getColumnIndex(KEY_TRACK_GPS_COL_DISTANCE)));
                myTaxiLocation.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

                // adding to list
                list.add(myTaxiLocation);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }
}
