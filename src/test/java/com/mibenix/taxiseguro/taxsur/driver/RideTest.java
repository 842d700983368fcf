/*
 * Robolectric tests of a taxi service from acceptance to its end: arrival and pickup, the
 * GPS-driven meter, surcharges, billing dialogs, payment confirmation, passenger rating, voucher
 * checks, cancellations, chat and panic. Most tests go through rideScreen, which signs acastro in,
 * goes online, has the operator send an offer and accepts it. Along the way the helpers fill the
 * three fields with the driver id, the socket service and the offer data, which later assertions
 * read. Steps that reach dispatch are checked by waiting for the frames Host records for the
 * driver. Each screen is opened from the intent the previous one started.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** The ride from an accepted service (TaxiServiceActivity) to its end: finish, payment, rating, cancellations. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /**
     * Socket service returned by going online; used to send raw frames and to find the overlay
     * windows it shows.
     */
    private SocketService mSocket;
    /**
     * User id of the driver online in this test, set by online; frames and dispatch records are
     * looked up by it.
     */
    private int mDriver;
    /**
     * The data object of the offer the operator sent, set by offer; the service id, passenger id
     * and origin are read from it.
     */
    private JSONObject mOffer;

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void arrivalAndPickupMoveTheRideOnAndAReopenedScreenKeepsTheArrival() throws Exception {
        TaxiServiceActivity ride = rideScreen("payment", "1");
        ride.findViewById(R.id.buttonArrived).performClick();
        // The arrival frame carries service status 2; the last argument of waitForFrame is which
        // frame of that action to wait for and return, here the first.
        assertEquals(2, Host.waitForFrame(mDriver, "mobileNotifyTaxiServiceDriverArrival", 1).getInt("service_status"));
        // The arrival must be stored locally before the dashboard is opened, because the reopened
        // screen reads it from there.
        waitForArrival(ride);

        // The dashboard reopens the service in progress; it asks for the pickup, not the arrival.
        DashboardActivity dashboard = Host.open(new Intent(ride, DashboardActivity.class), DashboardActivity.class);
        // The dashboard finds the service in progress and starts the ride screen again, so this is
        // a new activity built from the stored state.
        final TaxiServiceActivity reopened = Host.open(Host.nextStartedActivity(dashboard), TaxiServiceActivity.class);
        assertEquals(View.GONE, reopened.findViewById(R.id.buttonArrived).getVisibility());
        reopened.findViewById(R.id.buttonPassengerPickedUp).performClick();
        assertEquals(3, Host.waitForFrame(mDriver, "mobileNotifyTaxiServicePassengerPickedUp", 1).getInt("service_status"));
        waitUntilShown(reopened, R.id.buttonFinish);
        // The stored service state code is 7 after the pickup, though the frame sent carried
        // status 3; it is read through a new Controller.
        assertEquals(7, new Controller(ride).getServiceStateCode());
    }

    @Test
    public void theMeterMovesWithTheGpsAfterPickup() throws Exception {
        TaxiServiceActivity ride = rideScreen("payment", "1");
        pickUp(ride);
        final TextView meter = (TextView) ride.findViewById(R.id.textViewTaximeterCounter);
        // Asserted above zero already at pickup, before any movement.
        final long atPickup = amount(meter);
        assertTrue(atPickup > 0);

        // 0.0025 degrees of latitude north of the start, about 278 m.
        drive(Host.LATITUDE, Host.LONGITUDE, Host.LATITUDE + 0.0025, Host.LONGITUDE);
        // The meter updates from location callbacks, so the displayed amount is polled until it
        // passes the one at pickup.
        Host.waitUntil("the meter to move", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return amount(meter) > atPickup;
            }
        });
    }

    @Test
    public void aFormulaPricingTheDistanceFractionKeepsTheFraction() throws Exception {
        signIn();
        // the offer brings the company's taximeter settings; the formula is changed after it
        IncomingTaxiServiceActivity incoming = offer("payment", "1");
        TaximeterActivityTest.priceTheDistanceFraction();
        // Accepting after the formula change lets the ride screen start with the changed formula.
        TaxiServiceActivity ride = accept(incoming);
        pickUp(ride);
        final TextView meter = (TextView) ride.findViewById(R.id.textViewTaximeterCounter);
        drive(Host.LATITUDE, Host.LONGITUDE, Host.LATITUDE + 0.0025, Host.LONGITUDE);
        Host.waitUntil("the meter to move", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return amount(meter) > 0;
            }
        });
        // about 277 m at 94 each 100 m, not 2 whole units
        assertEquals("260", meter.getText().toString());
    }

    @Test
    public void theNightSurchargeKeepsToADaytimeWindow() throws Exception {
        signIn();
        IncomingTaxiServiceActivity incoming = offer("payment", "1");
        // surcharge hours that don't hold the current one
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        Controller controller = new Controller(RuntimeEnvironment.getApplication());
        JSONObject login = controller.getJsonObjectLogInResponse();
        // The edited login response is written back through the controller before accept, so the
        // ride screen reads these hours; e.g. at 15:00 the window is 01:00 to 10:00, which leaves
        // 15:00 outside.
        login.getJSONObject("data").getJSONObject("taximeter").put("nightSurchargeStartTime", morning ? "13:00" : "01:00")
                .put("nightSurchargeEndTime", morning ? "22:00" : "10:00");
        controller.setJsonStringLogInResponse(login.toString());
        TaxiServiceActivity ride = accept(incoming);
        pickUp(ride);
        assertEquals(4100, amount((TextView) ride.findViewById(R.id.textViewTaximeterCounter)));
    }

    @Test
    public void aVoucherServiceWithoutATariffCanBeBilledByValueWhereTheCompanyBillsInMoney() throws Exception {
        signIn();
        IncomingTaxiServiceActivity incoming = offer("payment", "2");
        // The voucher billing mode is set after the offer and before acceptance. Because payment 2
        // comes with no tariff_id, Finish then asks for the billing source: the neutral button
        // bills by hour, the positive one by value.
        new Controller(RuntimeEnvironment.getApplication()).setVoucherBillingModeOriginal("money");
        TaxiServiceActivity ride = accept(incoming);
        pickUp(ride);
        ride.findViewById(R.id.buttonFinish).performClick();
        AlertDialog source = Host.latestDialog();
        assertEquals(ride.getString(R.string.taxi_service_dialog_billing_source_action_hour),
                source.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(ride.getString(R.string.taxi_service_dialog_billing_source_action_value),
                source.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        source.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the value dialog show before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.latestDialog().findViewById(R.id.cost) != null);
    }

    @Test
    public void cashServiceWithASurchargeIsFinishedPaidAndRated() throws Exception {
        TaxiServiceActivity ride = rideScreen("payment", "1", "tariff_id", "1");
        // Read before the ride goes on, so the payment and rating records can be checked against
        // it.
        int serviceId = mOffer.getJSONObject("service").getInt("id");
        pickUp(ride);
        // The login document's surcharges; the holiday one costs 0 and gets no row, so the airport
        // one (id 2, 4200) is the first row.
        JSONObject sent = finishWithSurcharge(ride, 2);
        // Trip cost 32000 plus the airport surcharge 4200, that is 36200.
        assertEquals(32000 + 4200, sent.getDouble("trip_cost"), 0);
        // The liquidation travels as a JSON string inside the frame; its list holds only the
        // checked row.
        JSONArray liquidation = new JSONObject(sent.getString("json_service_liquidation")).getJSONArray("surchargesAndDiscount");
        assertEquals(1, liquidation.length());
        assertEquals(2, liquidation.getJSONObject(0).getInt("id"));

        // Each screen is opened from the intent the previous one started: payment, then rating,
        // then the dashboard.
        PaymentConfirmationActivity payment = Host.open(Host.nextStartedActivity(ride), PaymentConfirmationActivity.class);
        payment.findViewById(R.id.buttonConfirmCashPayment).performClick();
        RatePassengerActivity rating = Host.open(Host.nextStartedActivity(payment), RatePassengerActivity.class);
        // Dispatch's record of the driver's first payment: this service, in payment mode 1, which
        // the cash button sends.
        JSONObject paid = Host.driver(mDriver).getJSONArray("payments").getJSONObject(0);
        assertEquals(serviceId, paid.getInt("service_id"));
        assertEquals(1, paid.getInt("id_payment_mode"));

        ((RatingBar) rating.findViewById(R.id.ratingBarPassenger)).setRating(4);
        rating.findViewById(R.id.buttonSendRating).performClick();
        assertEquals(DashboardActivity.class.getName(), Host.nextStartedActivity(rating).getComponent().getClassName());
        JSONObject rated = Host.driver(mDriver).getJSONArray("ratings").getJSONObject(0);
        assertEquals(serviceId, rated.getInt("service_id"));
        assertEquals(mOffer.getJSONObject("passenger").getInt("id"), rated.getInt("passenger_id"));
        assertEquals(4, rated.getInt("rating"));
    }

    @Test
    public void aSurchargeByTripTimeIsPricedWhenTheRideFinishes() throws Exception {
        TaxiServiceActivity ride = rideScreen("payment", "1", "tariff_id", "1");
        pickUp(ride);
        // Added after pickup and before Finish, so the finish prices it; finishWithSurcharge then
        // checks the row with id 5.
        TaximeterActivityTest.addSurchargeByTripTime(new Controller(ride), "passenger", "pickedUpAt");
        // 1.5 hours at 1000
        assertEquals(32000 + 1500, finishWithSurcharge(ride, 5).getDouble("trip_cost"), 0);
    }

    @Test
    public void billingDialogsPriceACashServiceByUnitsValueOrNothing() throws Exception {
        signIn();
        // Units: 5800 for the first 25, then 94 each, to the nearest 50. Paid electronically.
        TaxiServiceActivity ride = finishWithBillingDialog(AlertDialog.BUTTON_POSITIVE);
        ((EditText) Host.latestDialog().findViewById(R.id.units)).setText("40");
        Host.latestDialog().findViewById(R.id.btn_enter_units).performClick();
        // 40 units: 5800 + (40 − 25) × 94 = 7210, which rounds to the nearest 50 as 7200.
        assertEquals(7200, Host.waitForFrame(mDriver, "mobileFinishTaxiService", 1).getDouble("trip_cost"), 0);
        PaymentConfirmationActivity payment = Host.open(Host.nextStartedActivity(ride), PaymentConfirmationActivity.class);
        payment.findViewById(R.id.buttonConfirmElectronicPayment).performClick();
        Host.nextStartedActivity(payment);
        // Payment mode 3 is what the electronic confirmation sends.
        assertEquals(3, Host.driver(mDriver).getJSONArray("payments").getJSONObject(0).getInt("id_payment_mode"));

        // A second service in the same session; the neutral button opens the cost dialog, and the
        // typed 9000 is sent as the trip cost.
        ride = finishWithBillingDialog(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) Host.latestDialog().findViewById(R.id.cost)).setText("9000");
        Host.latestDialog().findViewById(R.id.btn_enter_cost).performClick();
        assertEquals(9000, Host.waitForFrame(mDriver, "mobileFinishTaxiService", 2).getDouble("trip_cost"), 0);
        payment = Host.open(Host.nextStartedActivity(ride), PaymentConfirmationActivity.class);
        payment.findViewById(R.id.buttonConfirmCashPayment).performClick();
        Host.nextStartedActivity(payment);

        // A third service; the negative button finishes it with a trip cost of 0.
        finishWithBillingDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, Host.waitForFrame(mDriver, "mobileFinishTaxiService", 3).getDouble("trip_cost"), 0);
    }

    @Test
    public void voucherServiceNeedsItsPasswordAndIsRatedWithItsIds() throws Exception {
        // The offer carries voucher password K7Q2, which the finish dialog asks for.
        TaxiServiceActivity ride = rideScreen("payment", "2", "tariff_id", "1", "voucher_password", "K7Q2");
        pickUp(ride);
        ride.findViewById(R.id.buttonFinish).performClick();
        AlertDialog voucher = Host.latestDialog();
        EditText password = (EditText) voucher.findViewById(R.id.voucher_password);
        ((EditText) voucher.findViewById(R.id.voucher_recipient)).setText("Laura Gil");
        // K7Q3 differs in its last character, so the password field must show the wrong-password
        // error.
        password.setText("K7Q3");
        voucher.findViewById(R.id.btn_enter_voucher).performClick();
        assertEquals(ride.getString(R.string.taxi_service_error_wrong_voucher_password), String.valueOf(password.getError()));

        // The lowercase form of the right password is accepted, so the check ignores case.
        password.setText("k7q2");
        voucher.findViewById(R.id.btn_enter_voucher).performClick();
        JSONObject sent = Host.waitForFrame(mDriver, "mobileFinishTaxiService", 1);
        assertEquals("Laura Gil", sent.getString("voucher_recipient"));
        assertEquals(27000, sent.getDouble("voucher_value_driver"), 0);

        // After a voucher finish the ride screen starts rating directly, and the intent carries
        // the service id, passenger id and client type cuenta.
        Intent rating = Host.nextStartedActivity(ride);
        assertEquals(RatePassengerActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(mOffer.getJSONObject("service").getInt("id"), rating.getIntExtra(AppSettings.KEY_SERVICE_ID, 0));
        assertEquals(mOffer.getJSONObject("passenger").getInt("id"), rating.getIntExtra(AppSettings.KEY_SERVICE_CLIENT_ID, 0));
        assertEquals("cuenta", rating.getStringExtra(AppSettings.KEY_SERVICE_CLIENT_TYPE));
        // The service is cleared locally and the vehicle state is back to 1.
        assertFalse(new Controller(ride).hasATaxiService());
        assertEquals(1, new Controller(ride).getVehicleStateCode());
    }

    @Test
    public void refusedPaymentsShowTheirDialogs() throws Exception {
        // lgomez types the plate; his account is inactive, so no payment can be recorded.
        SignInActivity signIn = Host.signIn("lgomez", "taxi9012");
        // After this sign-in the latest dialog is the plate entry; OK with WPQ321 starts the next
        // screen, which is opened online as driver 3.
        AlertDialog plate = Host.latestDialog();
        ((EditText) plate.findViewById(R.id.edit_dialog_sign_in_vehicle_license)).setText("WPQ321");
        plate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        online(Host.nextStartedActivity(signIn), 3);
        // Accepts a new offer for driver 3 and finishes it with no price, leading to the payment
        // screen.
        TaxiServiceActivity ride = finishWithBillingDialog(AlertDialog.BUTTON_NEGATIVE);
        Host.waitForFrame(mDriver, "mobileFinishTaxiService", 1);
        PaymentConfirmationActivity payment = Host.open(Host.nextStartedActivity(ride), PaymentConfirmationActivity.class);

        // Each refused attempt must show a new dialog with its message and leave the payment
        // screen open.
        assertPaymentRefused(payment, R.id.buttonConfirmCashPayment, R.string.payment_confirmation_alert_dialog_confirm_cash_payment_failed);
        assertPaymentRefused(payment, R.id.buttonConfirmElectronicPayment, R.string.payment_confirmation_alert_dialog_confirm_electronic_payment_failed);
        // Dispatch closes the service before the payment is confirmed (codes 3 and 5).
        Host.operator("send", "user_id", "3", "frame", "cancel");
        assertPaymentRefused(payment, R.id.buttonConfirmCashPayment, R.string.payment_confirmation_alert_dialog_confirm_cash_payment_failed);
        assertPaymentRefused(payment, R.id.buttonConfirmElectronicPayment, R.string.payment_confirmation_alert_dialog_confirm_electronic_payment_failed);
        // None of the four attempts, before or after the dispatch cancel, was recorded as a
        // payment.
        assertEquals(0, Host.driver(mDriver).getJSONArray("payments").length());
    }

    @Test
    public void cancelWithAReasonReturnsToTheDashboardAvailable() throws Exception {
        TaxiServiceActivity ride = rideScreen("payment", "1");
        // Vehicle status frames sent so far, so the wait below looks for the one the cancellation
        // adds.
        int statesSent = Host.sent(mDriver, "mobileVehicleStatus").length();
        ride.findViewById(R.id.buttonCancel).performClick();
        // The first reason in the list is sent as reason code 11, with service status 4.
        shadowOf(Host.latestDialog()).clickOnItem(0);
        JSONObject sent = Host.waitForFrame(mDriver, "mobileCancelTaxiService", 1);
        assertEquals(11, sent.getInt("reason_code"));
        assertEquals(4, sent.getInt("service_status"));

        assertEquals(DashboardActivity.class.getName(), Host.nextStartedActivity(ride).getComponent().getClassName());
        assertEquals(1, Host.waitForFrame(mDriver, "mobileVehicleStatus", statesSent + 1).getInt("vehicle_status_code"));
        assertFalse(new Controller(ride).hasATaxiService());
        assertEquals(1, new Controller(ride).getVehicleStateCode());
    }

    @Test
    public void routeMessageToThePassengerAndPanicDuringTheRide() throws Exception {
        TaxiServiceActivity ride = rideScreen("payment", "1");
        // Route starts a view intent whose data holds the service origin as latitude,longitude.
        ride.findViewById(R.id.buttonRoute).performClick();
        Intent route = Host.nextStartedActivity(ride);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        JSONObject service = mOffer.getJSONObject("service");
        assertTrue(route.getDataString().contains(service.getDouble("originLatitude") + "," + service.getDouble("originLongitude")));

        ride.findViewById(R.id.buttonMessagePassenger).performClick();
        // The second preset message in the list; dispatch must record it as Llego en 5 minutos for
        // this service.
        shadowOf(Host.latestDialog()).clickOnItem(1);
        Host.waitUntil("the message to reach dispatch", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Host.driver(mDriver).getJSONArray("passengerMessages").length() == 1;
            }
        });
        JSONObject message = Host.driver(mDriver).getJSONArray("passengerMessages").getJSONObject(0);
        assertEquals("Llego en 5 minutos", message.getString("message"));
        assertEquals(service.getInt("id"), message.getInt("service_id"));

        ride.findViewById(R.id.btn_panic).performClick();
        // Panic sends an alert with id 6; the acknowledgement dialog comes later, so it is polled
        // for.
        assertEquals(6, Host.waitForFrame(mDriver, "mobileNotifyVehicleAlert", 1).getInt("alert_id"));
        final String received = ride.getString(R.string.txt_taxi_dashboard_panic_alert_dialog_fragment_message);
        Host.waitUntil("the panic acknowledgement", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.latestDialog() != null && received.equals(String.valueOf(shadowOf(Host.latestDialog()).getMessage()));
            }
        });
    }

    @Test
    public void aPassengerMessageDuringTheRideShowsItsWindow() throws Exception {
        // Grants the overlay permission through Robolectric's settings shadow before the chat
        // frame arrives.
        ShadowSettings.setCanDrawOverlays(true);
        rideScreen("payment", "1", "name", "Rosa", "lastname", "Díaz");
        Host.operator("send", "user_id", String.valueOf(mDriver), "frame", "chat", "from", "passenger", "message", "Estoy en la portería");
        Host.waitUntil("the passenger's window", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The window must be both listed and attached before its text is read.
                return Host.overlays(mSocket).size() == 1 && Host.overlays(mSocket).get(0).isAttachedToWindow();
            }
        });
        View window = Host.overlays(mSocket).get(0);
        assertEquals("Rosa: Estoy en la portería", ((TextView) window.findViewById(R.id.textView)).getText().toString());
        window.findViewById(R.id.buttonClose).performClick();
        // Close removes the window from the socket service's overlays.
        assertEquals(0, Host.overlays(mSocket).size());
    }

    @Test
    public void passengerCancellationShowsTheServiceAndContinueLeavesTheVehicleAvailable() throws Exception {
        TaxiServiceActivity ride = rideScreen("payment", "1", "name", "Rosa", "lastname", "Díaz");
        // Vehicle status frames sent so far, so the wait below finds the one Continue adds.
        int statesSent = Host.sent(mDriver, "mobileVehicleStatus").length();
        Host.operator("send", "user_id", String.valueOf(mDriver), "frame", "cancel");
        NotificationTaxiServiceCanceledActivity notice = Host.open(Host.nextStartedActivity(), NotificationTaxiServiceCanceledActivity.class);
        assertEquals("Rosa Díaz", ((TextView) notice.findViewById(R.id.textViewPassengerName)).getText().toString());
        assertEquals(mOffer.getJSONObject("service").getString("originAddress"),
                ((TextView) notice.findViewById(R.id.textViewStartLocation)).getText().toString());

        notice.findViewById(R.id.buttonContinue).performClick();
        assertEquals(DashboardActivity.class.getName(), Host.nextStartedActivity(notice).getComponent().getClassName());
        assertEquals(1, Host.waitForFrame(mDriver, "mobileVehicleStatus", statesSent + 1).getInt("vehicle_status_code"));
        assertFalse(new Controller(ride).hasATaxiService());
        assertEquals(1, new Controller(ride).getVehicleStateCode());
    }

    /** Without the socket service the cancellation still leaves for the dashboard, as back is disabled there. */
    @Test
    public void continueOnACancellationLeavesEvenWithoutTheSocketService() throws Exception {
        rideScreen("payment", "1");
        Host.operator("send", "user_id", String.valueOf(mDriver), "frame", "cancel");
        Intent cancel = Host.nextStartedActivity();
        // From here on, binding to the socket service fails, so the notice opened next must start
        // the dashboard without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), SocketService.class));
        NotificationTaxiServiceCanceledActivity notice = Host.open(cancel, NotificationTaxiServiceCanceledActivity.class);
        notice.findViewById(R.id.buttonContinue).performClick();
        assertEquals(DashboardActivity.class.getName(), Host.nextStartedActivity(notice).getComponent().getClassName());
    }

    @Test
    public void framesSentTogetherAllReachDispatch() throws Exception {
        signIn();
        // Long frames of different lengths, so that the sending threads overlap.
        for (int i = 0; i < 30; i++) {
            // Message i is the number i left-padded with spaces to 1000·i + 1 characters: 1 for i
            // = 0, 29001 for i = 29.
            JSONObject data = new JSONObject().put("user_id", mDriver).put("message", String.format("%" + (1000 * i + 1) + "d", i));
            // Sent straight through the socket service as code 1 frames of action
            // mobileChatMessage, with no screen involved.
            mSocket.sendMessage(new JSONObject().put("code", 1).put("action", "mobileChatMessage").put("data", data).toString());
        }
        // Returns only once the thirtieth frame of this action has reached dispatch.
        Host.waitForFrame(mDriver, "mobileChatMessage", 30);
    }

    /** acastro signs in with his first vehicle, goes online and accepts an offer made of these operator parameters. */
    private TaxiServiceActivity rideScreen(String... offer) throws Exception {
        signIn();
        return acceptOffer(offer);
    }

    private void signIn() throws Exception {
        // Vehicle 0 from the sign-in's list, online as driver 5.
        online(Host.pickVehicle(Host.signIn("acastro", "taxi7890"), 0), 5);
    }

    private void online(Intent dashboard, int driver) throws Exception {
        // Set before going online, so every later wait and lookup uses this driver.
        mDriver = driver;
        mSocket = Host.goOnline(driver);
        Host.open(dashboard, DashboardActivity.class);
    }

    /** The operator offers a service of kind 10; the driver accepts it and its acknowledgement opens the ride. */
    private TaxiServiceActivity acceptOffer(String... offer) throws Exception {
        return accept(offer(offer));
    }

    /** The operator offers a service of kind 10 made of these parameters; the offer screen opens. */
    private IncomingTaxiServiceActivity offer(String... offer) throws Exception {
        // The target user and the frame type come first, then the name and value pairs the test
        // passes.
        List<String> send = new ArrayList<String>(Arrays.asList("user_id", String.valueOf(mDriver), "frame", "offer"));
        send.addAll(Arrays.asList(offer));
        // The operator's reply holds the frame it sent; the frame's data is kept as the offer.
        mOffer = Host.operator("send", send.toArray(new String[0])).getJSONObject("frame").getJSONObject("data");
        return Host.open(Host.nextStartedActivity(), IncomingTaxiServiceActivity.class);
    }

    private static TaxiServiceActivity accept(IncomingTaxiServiceActivity incoming) {
        incoming.findViewById(R.id.buttonAccept).performClick();
        // The ride screen is started from the offer screen once the acceptance is acknowledged.
        return Host.open(Host.nextStartedActivity(incoming), TaxiServiceActivity.class);
    }

    /** Arrival, then the passenger aboard, each waiting for its acknowledgement. */
    private static void pickUp(TaxiServiceActivity ride) {
        ride.findViewById(R.id.buttonArrived).performClick();
        // Pickup is pressed only after the arrival is stored.
        waitForArrival(ride);
        ride.findViewById(R.id.buttonPassengerPickedUp).performClick();
        waitUntilShown(ride, R.id.buttonFinish);
    }

    /** Finish, the surcharge screen with the row of this id checked, Continue: the finish frame sent. */
    private JSONObject finishWithSurcharge(TaxiServiceActivity ride, int surchargeId) throws Exception {
        ride.findViewById(R.id.buttonFinish).performClick();
        Intent surcharges = Host.nextStartedActivity(ride);
        FinishTaxiServiceActivity finish = Host.open(surcharges, FinishTaxiServiceActivity.class);
        // The surcharge rows take the surcharge id as their view id, so the row is found by it.
        finish.findViewById(surchargeId).performClick();
        finish.findViewById(R.id.buttonContinue).performClick();
        // Robolectric does not deliver activity results by itself, so the finish screen's result
        // is handed to the ride screen, which then sends the finish frame.
        shadowOf(ride).receiveResult(surcharges, shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
        return Host.waitForFrame(mDriver, "mobileFinishTaxiService", 1);
    }

    /** A cash service without a tariff: pickup, Finish, and this button of the billing dialog. */
    private TaxiServiceActivity finishWithBillingDialog(int button) throws Exception {
        // A new offer for the driver already online, so one test can call this several times.
        TaxiServiceActivity ride = acceptOffer("payment", "1");
        pickUp(ride);
        ride.findViewById(R.id.buttonFinish).performClick();
        Host.latestDialog().getButton(button).performClick();
        // Lets the dialog the button leads to show before the caller looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return ride;
    }

    /** The payment screen's dialogs are the support library's: their message is android.R.id.message. */
    private static void assertPaymentRefused(PaymentConfirmationActivity payment, int button, int message) {
        final String expected = payment.getString(message);
        // The dialog shown before the click, so a refusal is told apart from an earlier dialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        payment.findViewById(button).performClick();
        Host.waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a different dialog, still showing and carrying the expected text, ends the
                // wait.
                return dialog != before && dialog.isShowing()
                        && expected.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            }
        });
        assertFalse(payment.isFinishing());
    }

    private static void waitForArrival(final TaxiServiceActivity ride) {
        Host.waitUntil("the arrival to be kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new Controller reads the stored state, not the screen's own.
                return new Controller(ride).getServiceDriverArrived();
            }
        });
    }

    private static void waitUntilShown(final Activity screen, final int id) {
        Host.waitUntil("view " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Two GPS fixes ten seconds apart at taxi speed. */
    private static void drive(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        long time = System.currentTimeMillis();
        fix(fromLatitude, fromLongitude, time);
        // The main looper's clock moves by the same 10 s as the fix times, so the fixes are spaced
        // alike in both clocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        fix(toLatitude, toLongitude, time + 10000);
    }

    private static void fix(double latitude, double longitude, long time) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 5 m accuracy and 15 m/s, about 54 km/h.
        location.setAccuracy(5);
        location.setSpeed(15);
        location.setTime(time);
        // Taken from the shadow clock, which idleFor moved forward between the two fixes.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    private static long amount(TextView text) {
        // Only the digits are kept, so currency signs and separators are ignored; e.g. "$4.100"
        // reads 4100, and text without digits reads 0.
        String digits = text.getText().toString().replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
