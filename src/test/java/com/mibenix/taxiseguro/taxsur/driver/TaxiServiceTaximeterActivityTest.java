/*
 * Drives TaxiServiceTaximeterActivity, the ride screen that an accepted dispatch offer opens,
 * through its flows. These are arrival, start, a metered drive, extras and finish; extras before
 * pickup with a trip-time surcharge; cancel; and a screen opened with no service, which meters a
 * street trip of its own. Each test signs in mrodriguez, dispatch user 2, through
 * TaximeterActivityTest.signInAndOpen and reuses that class's drive, fix and surcharge helpers, so
 * the fares here come from the same fixes. A Controller built on the screen reads the state the
 * screen keeps, such as the service id, the arrival flag and whether a service is running.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TaxiServiceTaximeterActivityTest {

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void anAcceptedServiceRunsArrivalAboardMeterExtrasAndFinish() throws Exception {
        TaximeterActivityTest.signInAndOpen("mrodriguez", "taxi5678", 2);
        TaxiServiceTaximeterActivity screen = acceptOffer();
        final Controller controller = new Controller(screen);
        int serviceId = controller.getServiceId();

        click(screen, R.id.buttonNotifyArrival);
        // Start is tapped only once the arrival acknowledgement has set the driver-arrived flag,
        // which is polled through the Controller.
        Host.waitUntil("the arrival ack", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.getServiceDriverArrived();
            }
        });
        click(screen, R.id.buttonStart);
        TaximeterActivityTest.waitVisible(screen, R.id.buttonFinish);

        TaximeterActivityTest.drive(controller);
        // Same drive as in TaximeterActivityTest: flag 4100 + 11 × 94 for 1105 m + 94 for the
        // stopped minute = 5228, shown here with a grouping comma; 1105 m shows as 1.11.
        assertEquals("5,228", TaximeterActivityTest.text(screen, R.id.textViewFare));
        assertEquals("1.11", TaximeterActivityTest.text(screen, R.id.textViewDistance));

        click(screen, R.id.buttonExtras);
        Intent extrasIntent = shadowOf(screen).getNextStartedActivity();
        // Extras is handed the raw meter fare of 5228 but shows 5,800.00, the minimum fare that
        // the finish screen also applies.
        assertEquals(5228.0, extrasIntent.getDoubleExtra(AppSettings.KEY_TARIFF_VALUE, 0), 0);
        ExtrasActivity extras = Host.open(extrasIntent, ExtrasActivity.class);
        assertEquals("5,800.00", TaximeterActivityTest.text(extras, R.id.textViewTariff));
        click(extras, R.id.textViewEnterTariff);
        AlertDialog tariff = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) tariff.findViewById(R.id.tariff)).setText("20000");
        tariff.findViewById(R.id.tariff_set).performClick();
        // The door-to-door surcharge, the third box but the fourth entry (the first costs 0)
        click(extras, 4);
        assertEquals("20,900.00", TaximeterActivityTest.text(extras, R.id.textViewTariff));
        click(extras, R.id.buttonContinue);
        assertTrue(extras.isFinishing());

        click(screen, R.id.buttonFinish);
        // The finish frame from user 2 reports the 20,900 that extras settled on, and its
        // liquidation lists the checked surcharge by its box id, 4.
        JSONObject finish = Host.waitForFrame(2, "mobileFinishTaxiService", 1);
        assertEquals(20900.0, finish.getDouble("trip_cost"), 0);
        assertEquals(4, new JSONObject(finish.getString("json_service_liquidation")).getJSONArray("surchargesAndDiscount")
                .getJSONObject(0).getInt("id"));
        Intent rate = Host.nextStartedActivity(screen);
        assertEquals(RatePassengerActivity.class.getName(), rate.getComponent().getClassName());
        // The rating screen gets the service id that dispatch recorded as the driver's first
        // service, plus a positive client id, and the Controller no longer reports a running
        // service.
        assertEquals(serviceId, rate.getIntExtra(AppSettings.KEY_SERVICE_ID, 0));
        assertEquals(Host.driver(2).getJSONArray("services").getJSONObject(0).getInt("id"), serviceId);
        assertTrue(rate.getIntExtra(AppSettings.KEY_SERVICE_CLIENT_ID, 0) > 0);
        assertFalse(controller.hasATaxiService());
    }

    @Test
    public void extrasOpenBeforePickupAndPriceASurchargeByTripTime() throws Exception {
        TaximeterActivityTest.signInAndOpen("mrodriguez", "taxi5678", 2);
        TaxiServiceTaximeterActivity screen = acceptOffer();
        // No pickup time yet
        click(screen, R.id.buttonExtras);
        ExtrasActivity extras = Host.open(shadowOf(screen).getNextStartedActivity(), ExtrasActivity.class);
        // With no pickup time the trip-time surcharge has nothing to measure, and the price stays
        // at the 5,800.00 minimum.
        assertEquals("5,800.00", TaximeterActivityTest.text(extras, R.id.textViewTariff));
        click(extras, R.id.buttonCancel);

        // The pickup time moves 90 minutes back, so box 5, the surcharge just added, prices 90 /
        // 60 × 1000 = 1500, and 5800 + 1500 = 7,300.00.
        TaximeterActivityTest.addSurchargeByTripTime(new Controller(screen), "passenger", "pickedUpAt");
        click(screen, R.id.buttonExtras);
        extras = Host.open(shadowOf(screen).getNextStartedActivity(), ExtrasActivity.class);
        click(extras, 5);
        assertEquals("7,300.00", TaximeterActivityTest.text(extras, R.id.textViewTariff));
    }

    @Test
    public void cancelEndsTheServiceAndWithNoServiceTheScreenStartsATaximeterTrip() throws Exception {
        TaximeterActivityTest.signInAndOpen("mrodriguez", "taxi5678", 2);
        TaxiServiceTaximeterActivity screen = acceptOffer();
        click(screen, R.id.buttonCancel);
        // Picks the first option of the cancel dialog; the cancel frame sent to dispatch carries
        // service_status 4, and the screen goes back to the dashboard.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(4, Host.waitForFrame(2, "mobileCancelTaxiService", 1).getInt("service_status"));
        assertEquals(DashboardActivity.class.getName(), Host.nextStartedActivity(screen).getComponent().getClassName());

        // Opened with no service (nothing in the app does so today), it starts a street trip by itself;
        // here the services are bound before it resumes
        ActivityController<TaxiServiceTaximeterActivity> opened = Robolectric.buildActivity(TaxiServiceTaximeterActivity.class).create().start();
        // Idling between start and postCreate runs what create and start posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        final TaxiServiceTaximeterActivity street = opened.postCreate(null).resume().visible().get();
        final Controller controller = new Controller(street);
        // With no service held by the Controller, resume has already begun a taximeter trip; its
        // server id arrives later, so the test polls for it.
        assertTrue(controller.hasATaximeterService());
        Host.waitUntil("the trip's server id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.getServiceId() != 0;
            }
        });
        // the car moves off before the trip ends; the trip keeps where it began
        TaximeterActivityTest.fix(Host.LATITUDE + 0.01, 0, 6);
        click(street, R.id.buttonFinishTaximeter);
        JSONObject trip = TaximeterActivityTest.waitForTrip(2, 3);
        // The origin stays at Host.LATITUDE, the first position, while the destination is the fix
        // taken just before finishing.
        assertEquals(Host.LATITUDE, trip.getDouble("origin_latitude"), 0);
        assertEquals(Host.LATITUDE + 0.01, trip.getDouble("destiny_latitude"), 1e-9);
        assertEquals(DashboardActivity.class.getName(), Host.nextStartedActivity(street).getComponent().getClassName());
        assertFalse(controller.hasATaximeterService());
    }

    @Test
    public void aFormulaPricingTheDistanceFractionKeepsTheFraction() throws Exception {
        TaximeterActivityTest.signInAndOpen("mrodriguez", "taxi5678", 2);
        TaximeterActivityTest.priceTheDistanceFraction();
        // setup() runs the whole lifecycle from create to visible, so this screen starts its own
        // street trip after the formula is already stored.
        TaxiServiceTaximeterActivity street = Robolectric.buildActivity(TaxiServiceTaximeterActivity.class).setup().get();
        TaximeterActivityTest.drive(new Controller(street));
        // 1105 m at 94 each 100 m, not 11 whole units
        assertEquals("1,039", TaximeterActivityTest.text(street, R.id.textViewFare));
    }

    /** Dispatch offers a service; the driver accepts it and the ack opens the taximeter ride screen. */
    private static TaxiServiceTaximeterActivity acceptOffer() throws Exception {
        // The operator call targets user 2 with an offer frame of kind 10, and the incoming screen
        // is taken from the next started activity.
        Host.operator("send", "user_id", "2", "frame", "offer", "kind", "10");
        IncomingTaxiServiceActivity incoming = Host.open(Host.nextStartedActivity(), IncomingTaxiServiceActivity.class);
        click(incoming, R.id.buttonAccept);
        TaxiServiceTaximeterActivity screen = Host.open(Host.nextStartedActivity(incoming), TaxiServiceTaximeterActivity.class);
        // A visible Notify Arrival button marks the pre-arrival state that every caller starts
        // from.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonNotifyArrival).getVisibility());
        return screen;
    }

    /**
     * Idles the main looper after the click, so work the click posted has run before the caller
     * asserts; a bare performClick would leave it queued.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
