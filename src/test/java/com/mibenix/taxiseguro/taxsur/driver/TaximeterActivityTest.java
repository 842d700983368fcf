/*
 * Drives TaximeterActivity, the street-trip meter, through sign-in, start, metering, stop, the
 * finish screen and logout. Along the way it checks the fare shown, the local Service and
 * taximeter rows in SQLite, and what dispatch recorded for the driver. Start creates the trip both
 * locally and on the server, and startTrip waits until the server id is written into the local row
 * before a test goes on. drive feeds three GPS fixes through fix, which advances the main looper
 * clock between fixes so the meter sees the time pass. Several helpers are package-visible and
 * used by TaxiServiceTaximeterActivityTest, so changing them moves the fares asserted there too.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TaximeterActivityTest {

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void startingAStreetTripCreatesItLocallyAndOnTheServer() throws Exception {
        TaximeterActivity taximeter = signInAndOpen("mrodriguez", "taxi5678", 2);
        Controller controller = startTrip(taximeter);
        // Starting a trip sends a mobileVehicleStatus frame with code 4; finishing one sends code
        // 1.
        assertEquals(4, Host.waitForFrame(2, "mobileVehicleStatus", 1).getInt("vehicle_status_code"));
        JSONObject trip = Host.driver(2).getJSONArray("trips").getJSONObject(0);
        assertEquals(controller.getServiceUniqueId(), trip.getString("uniqueId"));
        assertEquals(trip.getInt("id"), controller.getServiceId());
        // While the trip runs, the local row reads type 5, status 7 and the server id; after the
        // stop sync the status becomes 3.
        assertEquals("5 7 " + trip.getInt("id"), serviceRow(controller.getServiceUniqueId()));
        assertEquals(View.VISIBLE, taximeter.findViewById(R.id.buttonStop).getVisibility());
        // Before any fix the counter shows only the flag, 4100, with zero distance and zero time.
        assertEquals("4100", text(taximeter, R.id.txt_taximeter_counter));
        assertEquals("0 mts - 0 min", text(taximeter, R.id.txt_taximeter_values));
        // SocketService's connectivity broadcasts (each minute) reach the screen
        taximeter.sendBroadcast(new Intent("com.mibenix.taxiseguro.geotaxi.driver.hasinternet").putExtra(AppSettings.HAS_INTERNET, false));
        taximeter.sendBroadcast(new Intent("com.mibenix.taxiseguro.geotaxi.driver.cangetlocaction").putExtra(AppSettings.CAN_GET_LOCATION, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The internet broadcast carried false and the GPS one carried true, so the labels read NO
        // and OK, each with a leading space.
        assertEquals(" NO", text(taximeter, R.id.txt_taxi_dashboard_internet_value));
        assertEquals(" OK", text(taximeter, R.id.txt_taxi_dashboard_gps_value));
    }

    @Test
    public void theMeterCountsMovingAndWaitingFixesInMoney() throws Exception {
        TaximeterActivity taximeter = signInAndOpen("mrodriguez", "taxi5678", 2);
        drive(startTrip(taximeter));
        // flag 4100 + 11 whole 100 m at 94 + one whole minute at 94
        assertEquals("5228", text(taximeter, R.id.txt_taximeter_counter));
        // 0.01 degrees of latitude is about 1105 m, shown as 1.11 km; the 60 seconds stopped show
        // as 1.0 min.
        assertEquals("1.11 km - 1.0 min", text(taximeter, R.id.txt_taximeter_values));
    }

    @Test
    public void stopWithoutSurchargesAsksForAnEmailAndSyncsTheTripInUnits() throws Exception {
        // ptorres (user 9) runs in units mode, so the counter shows units instead of money.
        TaximeterActivity taximeter = signInAndOpen("ptorres", "taxi2468", 9);
        Controller controller = startTrip(taximeter);
        String uniqueId = controller.getServiceUniqueId();
        drive(controller);
        // units mode: 25 flag units + 11 distance units + 1 time unit
        assertEquals("37", text(taximeter, R.id.txt_taximeter_counter));

        taximeter.findViewById(R.id.buttonStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no surcharges to pick, Stop asks for an email in a dialog instead of opening the
        // finish screen.
        AlertDialog email = Host.latestDialog();
        ((EditText) email.findViewById(R.id.edit_dialog_taxi_service_verification_code_code)).setText("ana@correo.co");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Start showing again means the stop is done on screen; the sync to dispatch is awaited
        // separately through waitForTrip.
        waitVisible(taximeter, R.id.buttonStart);
        JSONObject trip = waitForTrip(9, 3);
        assertEquals("6950.0", trip.getString("trip_cost"));
        // Distance is stored in meters and time in milliseconds, so time / 1000 is 60 within a
        // one-second delta.
        assertEquals(1105, (int) trip.getDouble("distance"));
        assertEquals(60, trip.getDouble("time") / 1000, 1);
        assertEquals("ana@correo.co", trip.getString("email"));
        // the trip began where the car stood, not where it stopped
        assertEquals(Host.LATITUDE, trip.getDouble("origin_latitude"), 0);
        assertEquals(Host.LATITUDE + 0.01, trip.getDouble("destiny_latitude"), 1e-9);
        assertEquals(1, Host.waitForFrame(9, "mobileVehicleStatus", 2).getInt("vehicle_status_code"));
        assertFalse(controller.hasATaximeterService());
        assertEquals("5 3 " + trip.getInt("id"), serviceRow(uniqueId));
    }

    @Test
    public void aFormulaPricingTheDistanceFractionKeepsTheFraction() throws Exception {
        // signInAndOpen is split up here so that the formula is stored before TaximeterActivity is
        // created: the vehicle is picked and the services go online first, and the screen opens
        // last.
        Intent next = Host.pickVehicle(Host.signIn("mrodriguez", "taxi5678"), 0);
        Host.goOnline(2);
        priceTheDistanceFraction();
        TaximeterActivity taximeter = Host.open(next, TaximeterActivity.class);
        drive(startTrip(taximeter));
        // 1105 m at 94 each 100 m, not 11 whole units
        assertEquals("1039", text(taximeter, R.id.txt_taximeter_counter));
    }

    @Test
    public void stopWithSurchargesShowsTheFareAndFinishesWithTheCheckedOnes() throws Exception {
        final TaximeterActivity taximeter = signInAndOpen("mrodriguez", "taxi5678", 2);
        final Controller controller = startTrip(taximeter);

        // Cancel keeps the trip running, and a running trip can't log out
        FinishTaximeterServiceActivity finish = openFinish(taximeter);
        finish.findViewById(R.id.buttonCancel).performClick();
        // Hands the canceled result back to the taximeter, which keeps the trip active.
        returnResult(taximeter, finish);
        assertTrue(controller.hasATaximeterService());
        shadowOf(taximeter).clickMenuItem(R.id.action_logout);
        shadowOf(Looper.getMainLooper()).idle();
        // With a trip running, logout shows no fragment tagged Exit.
        assertNull(taximeter.getSupportFragmentManager().findFragmentByTag("Exit"));

        finish = openFinish(taximeter);
        // the meter's flag of 4100 is below the minimum fare
        assertEquals("5800", text(finish, R.id.textViewTaximeterPrice));
        // Surcharge boxes use their surcharge id as the view id. No box has id 1, and 2 is the
        // airport box, which raises the price to 10000 and leaves box 3 disabled.
        assertNull(finish.findViewById(1));
        CheckBox airport = (CheckBox) finish.findViewById(2);
        airport.performClick();
        assertEquals("10000", text(finish, R.id.textViewTaximeterPrice));
        assertFalse(finish.findViewById(3).isEnabled());
        // with the preference enter_email set, Finish asks for an address first
        PreferenceManager.getDefaultSharedPreferences(finish).edit().putBoolean("enter_email", true).commit();
        finish.findViewById(R.id.buttonFinish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog email = Host.latestDialog();
        ((EditText) email.findViewById(R.id.edit_dialog_taxi_service_verification_code_code)).setText("ana@correo.co");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntilClosed(finish);
        JSONObject trip = waitForTrip(2, 3);
        assertEquals("10000.0", trip.getString("trip_cost"));
        // The surcharge is the difference 10000 − 5800 = 4200, and the liquidation lists the
        // airport surcharge by its id, 2.
        assertEquals("4200.0", trip.getString("surcharge"));
        assertEquals("ana@correo.co", trip.getString("email"));
        assertEquals(2, new JSONObject(trip.getString("json_service_liquidation")).getJSONArray("surchargesAndDiscount")
                .getJSONObject(0).getInt("id"));

        assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
        // Passing RESULT_OK back lets the taximeter close the trip, send status code 1 and show
        // Start again.
        returnResult(taximeter, finish);
        assertEquals(1, Host.waitForFrame(2, "mobileVehicleStatus", 2).getInt("vehicle_status_code"));
        assertFalse(controller.hasATaximeterService());
        assertEquals(View.VISIBLE, taximeter.findViewById(R.id.buttonStart).getVisibility());
    }

    @Test
    public void aSurchargeByTripTimeIsPricedAtFinishAndTheTripKeepsWhereItStarted() throws Exception {
        TaximeterActivity taximeter = signInAndOpen("mrodriguez", "taxi5678", 2);
        Controller controller = startTrip(taximeter);
        drive(controller);
        // This company sets no night surcharge hours; the trip began 90 minutes ago
        JSONObject login = controller.getJsonObjectLogInResponse();
        login.getJSONObject("data").getJSONObject("taximeter").remove("nightSurchargeStartTime");
        controller.setJsonStringLogInResponse(login.toString());
        // The stored service's createdAt moves 90 minutes back, so the trip-time surcharge has a
        // duration to price.
        addSurchargeByTripTime(controller, "service", "createdAt");

        FinishTaximeterServiceActivity finish = openFinish(taximeter);
        // Box 5 is the surcharge that addSurchargeByTripTime added.
        finish.findViewById(5).performClick();
        // the minimum fare 5800 plus 1.5 hours at 1000
        assertEquals("7300", text(finish, R.id.textViewTaximeterPrice));
        finish.findViewById(R.id.buttonFinish).performClick();
        Host.waitUntilClosed(finish);
        JSONObject trip = waitForTrip(2, 3);
        // Only the 1500 of the trip-time surcharge is reported as surcharge, and the origin stays
        // at the first fix.
        assertEquals("1500.0", trip.getString("surcharge"));
        assertEquals(Host.LATITUDE, trip.getDouble("origin_latitude"), 0);
        assertEquals(Host.LATITUDE + 0.01, trip.getDouble("destiny_latitude"), 1e-9);
    }

    @Test
    public void aTripStoppedBeforeTheMeterCountsIsBilledAtTheFlagNotTheLastFare() throws Exception {
        TaximeterActivity taximeter = signInAndOpen("mrodriguez", "taxi5678", 2);
        drive(startTrip(taximeter));
        FinishTaximeterServiceActivity finish = openFinish(taximeter);
        // After the drive, the finish screen receives the meter's 5228.
        assertEquals(5228, finish.getIntent().getDoubleExtra(AppSettings.KEY_TAXIMETER_VALUE, 0), 0);
        finish.findViewById(R.id.buttonFinish).performClick();
        Host.waitUntilClosed(finish);
        returnResult(taximeter, finish);

        // A second trip on the same screen restarts at the flag, so its finish screen gets 4100
        // rather than the 5228 left over from the first trip.
        startTrip(taximeter);
        assertEquals("4100", text(taximeter, R.id.txt_taximeter_counter));
        assertEquals(4100, openFinish(taximeter).getIntent().getDoubleExtra(AppSettings.KEY_TAXIMETER_VALUE, 0), 0);
    }

    @Test
    public void theMenuOpensItsScreensAndLogsOutWithNoTrip() throws Exception {
        TaximeterActivity taximeter = signInAndOpen("mrodriguez", "taxi5678", 2);
        ShadowActivity screen = shadowOf(taximeter);
        screen.clickMenuItem(R.id.action_profile);
        // Profile, map, chat and preferences each start their own screen, which the test reads
        // from the next started intent.
        assertEquals(ProfileActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_map_my_position);
        assertEquals(MapMyPositionActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_chat);
        assertEquals(ChatActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_preferences);
        SettingsTaximeterActivity settings = Host.open(screen.getNextStartedActivity(), SettingsTaximeterActivity.class);
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        assertEquals("enter_email", fragment.getPreferenceScreen().getPreference(0).getKey());
        // Row 0 is the enter_email preference; clicking it turns the value from false to true.
        list.performItemClick(null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enter_email", false));

        screen.clickMenuItem(R.id.action_logout);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the logout dialog opens sign-in; the Controller then reports logged out, and
        // dispatch clears loggedIn for driver 2.
        Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SignInActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertFalse(new Controller(taximeter).isLoggedIn());
        assertFalse(Host.driver(2).getBoolean("loggedIn"));
    }

    /** Signs in a taximeter-mode driver, puts the services online and opens the screen sign-in asked for. */
    static TaximeterActivity signInAndOpen(String username, String password, int userId) throws Exception {
        Intent next = Host.pickVehicle(Host.signIn(username, password), 0);
        // goOnline takes the dispatch user id of the signed-in account; these tests pair
        // mrodriguez with 2 and ptorres with 9.
        Host.goOnline(userId);
        return Host.open(next, TaximeterActivity.class);
    }

    /** The company's formula prices the distance by its fraction of the unit: distance / unit * cost. */
    static void priceTheDistanceFraction() throws Exception {
        // The Controller is built on the application rather than a screen, so this can run before
        // the taximeter activity exists.
        Controller controller = new Controller(RuntimeEnvironment.getApplication());
        JSONObject login = controller.getJsonObjectLogInResponse();
        // The formula is a JSON tree in which operacion applies to numero1 and numero2, each a
        // meter value name or a nested node. Here it is (distancia / unidad_distancia) ×
        // costo_unidad_distancia, so 1105 m with a 100 m unit at 94 gives 1105 / 100 × 94 =
        // 1038.7, shown as 1039.
        login.getJSONObject("data").getJSONObject("taximeter").put("taximeterFormula", "{\"taximetro\":{\"operacion\":\"*\",\"numero1\":"
                + "{\"operacion\":\"/\",\"numero1\":\"distancia\",\"numero2\":\"unidad_distancia\"},\"numero2\":\"costo_unidad_distancia\"}}");
        // The edited response is written back as a string through the Controller, where the
        // screens read the formula from.
        controller.setJsonStringLogInResponse(login.toString());
    }

    /** Taps Start and waits until the create sync gave the trip (and its local row) its server id. */
    private static Controller startTrip(TaximeterActivity taximeter) {
        taximeter.findViewById(R.id.buttonStart).performClick();
        final Controller controller = new Controller(taximeter);
        Host.waitUntil("the trip's server id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait covers both the Controller's id and the row's trailing remote id, since
                // tests read both right after; serviceRow fails the test if the row is missing.
                return controller.getServiceId() != 0 && serviceRow(controller.getServiceUniqueId()).endsWith(" " + controller.getServiceId());
            }
        });
        return controller;
    }

    /** A first fix, 0.01 degrees north at 36 km/h, then a minute stopped there. */
    static void drive(Controller controller) {
        // The first fix comes 6 s after the start, at the origin. The second comes 6 s later,
        // 0.01° north at 10 m/s (36 km/h), covering about 1105 m. The third comes 60 s after that
        // at the same spot and speed 0, which is the waiting minute billed at 94.
        fix(Host.LATITUDE, 0, 6);
        fix(Host.LATITUDE + 0.01, 10, 6);
        fix(Host.LATITUDE + 0.01, 0, 60);
        // The three fixes leave two taximeter rows stored for this service.
        assertEquals(2, new SQLiteHelper(RuntimeEnvironment.getApplication()).getTaximetersByServiceUniqueId(controller.getServiceUniqueId()).size());
    }

    /** A GPS fix this many seconds after the last one. */
    static void fix(double latitude, float speed, int seconds) {
        // idleFor moves the main looper clock forward and runs what falls due, so the meter sees
        // the gap in time before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.gpsAt(latitude, Host.LONGITUDE, speed);
        // The idle after the fix runs whatever handling the fix posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FinishTaximeterServiceActivity openFinish(TaximeterActivity taximeter) {
        // Stop starts the finish screen for a result, so it is read with
        // getNextStartedActivityForResult; this needs a trip to be running.
        taximeter.findViewById(R.id.buttonStop).performClick();
        return Host.open(shadowOf(taximeter).getNextStartedActivityForResult().intent, FinishTaximeterServiceActivity.class);
    }

    /**
     * Adds to dispatch's surcharges one (id 5, "plus") of 1000 per hour of trip, counted by the
     * minute, and puts this time of the stored service 90 minutes back, as the trip's start.
     */
    static void addSurchargeByTripTime(Controller controller, String object, String startKey) throws Exception {
        JSONObject login = controller.getJsonObjectLogInResponse();
        JSONObject taximeter = login.getJSONObject("data").getJSONObject("taximeter");
        // price = minutes / 60 × 1000, so a trip 90 minutes old gives 1500.
        JSONObject hours = new JSONObject().put("operacion", "/").put("numero1", "minutes").put("numero2", "60");
        JSONObject price = new JSONObject().put("operacion", "*").put("numero1", hours).put("numero2", "1000");
        // surchargesAndDiscount is kept as a JSON string, so it is parsed, the new entry is
        // appended and the array is written back as a string.
        taximeter.put("surchargesAndDiscount", new JSONArray(taximeter.getString("surchargesAndDiscount")).put(new JSONObject()
                .put("id", 5).put("identification", "recargo-tiempo").put("operation", "plus").put("name", "Recargo por tiempo")
                .put("price", price).put("exclude", new JSONArray())).toString());
        controller.setJsonStringLogInResponse(login.toString());
        JSONObject service = controller.getJsonObjectTaxiServiceResponse();
        // object and startKey choose where the start time lives: service.createdAt for a street
        // trip, passenger.pickedUpAt for a dispatched service; the time is local, in yyyy-MM-dd
        // HH:mm:ss.
        service.getJSONObject("data").getJSONObject(object).put(startKey,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 90 * 60000)));
        controller.setJsonStringTaxiServiceResponse(service.toString());
    }

    private static void returnResult(TaximeterActivity taximeter, FinishTaximeterServiceActivity finish) {
        // receiveResult hands finish's result code and data to the taximeter as the result for the
        // intent that finish was opened with.
        shadowOf(taximeter).receiveResult(finish.getIntent(), shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
    }

    /** The driver's first street trip at the stand-in, once it holds this status. */
    static JSONObject waitForTrip(final int userId, final int statusCode) throws Exception {
        Host.waitUntil("the trip with status " + statusCode, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls dispatch's record of the user's first trip; callers pass 3, the status the
                // local row also holds once a stop has synced.
                return Host.driver(userId).getJSONArray("trips").getJSONObject(0).getInt("statusCode") == statusCode;
            }
        });
        // The trip is read again after the wait, so the caller gets its final fields.
        return Host.driver(userId).getJSONArray("trips").getJSONObject(0);
    }

    /** "typeCode statusCode remoteId" of the local service row. */
    static String serviceRow(String uniqueId) {
        Cursor row = new SQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT type_code, status_code, remote_service_id FROM Service WHERE service_unique_id = ?", new String[]{uniqueId});
        try {
            // assertTrue fails the test when no row matches, and finally closes the cursor on both
            // paths.
            assertTrue(row.moveToFirst());
            return row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2);
        } finally {
            row.close();
        }
    }

    static void waitVisible(final Activity activity, final int id) {
        Host.waitUntil("view " + id + " to show", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the view's visibility, because the screen changes its buttons only after
                // work it posts to the main looper.
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    static String text(Activity activity, int id) {
        // The cast works for any TextView, including Button and EditText.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
