package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Ride offers of every kind, sent by the stand-in's operator to a signed-in, available driver. */
@RunWith(RobolectricTestRunner.class)
public class IncomingServiceTest {

    private static final int DRIVER = 5;

    /** The test's socket service; stopped afterwards so it cannot take the next test's link over. */

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void directRequest() throws Exception {
        takeEveryWayOut("10", IncomingTaxiServiceActivity.class, "mobileDeclineTaxiServiceSolicitude",
                "mobileTimeoutTaxiServiceSolicitude", "mobileAcceptTaxiServiceSolicitude", true);
    }

    @Test
    public void offerToAll() throws Exception {
        takeEveryWayOut("401", IncomingTaxiServiceOfferActivity.class, "mobileTaxiServiceOfferSolicitudeDecline",
                "mobileTimeoutTaxiServiceOfferSolicitude", "mobileTaxiServiceOfferSolicitudeAccept", true);
    }

    @Test
    public void airportService() throws Exception {
        takeEveryWayOut("510", IncomingAirportServiceActivity.class, "mobileDeclineAirportServiceSolicitude",
                "mobileTimeoutAirportServiceSolicitude", "mobileAcceptAirportServiceSolicitude", true);
    }

    @Test
    public void scheduledOffer() throws Exception {
        takeEveryWayOut("421", IncomingTaxiServiceScheduledOfferActivity.class, "mobileTaxiServiceScheduledOfferSolicitudeDecline",
                "mobileTimeoutTaxiServiceScheduledOfferSolicitude", "mobileTaxiServiceScheduledOfferSolicitudeAccept", false);
    }

    @Test
    public void scheduledCandidate() throws Exception {
        takeEveryWayOut("137", IncomingTaxiServiceScheduledCandidateActivity.class, "mobileDeclineTaxiServiceScheduledCandidateSolicitude",
                "mobileTimeoutTaxiServiceScheduledCandidateSolicitude", "mobileAcceptTaxiServiceScheduledCandidateSolicitude", false);
    }

    @Test
    public void airportCandidate() throws Exception {
        takeEveryWayOut("500", IncomingAirportServiceCandidateActivity.class, "mobileDeclineAirportServiceCandidateSolicitude",
                "mobileTimeoutAirportServiceCandidateSolicitude", "mobileAcceptAirportServiceCandidateSolicitude", false);
    }

    /**
     * A candidacy whose request lacks a field can still be answered. Lacking one read before the
     * id, Accept leaves the countdown to close the offer and Decline closes it at once.
     */
    @Test
    public void airportCandidateMissingAFieldCanStillBeAnswered() throws Exception {
        online();
        int id = offer(DRIVER, "500");
        IncomingAirportServiceCandidateActivity screen = candidateWithout("service", "voucherCode");
        screen.findViewById(R.id.buttonAccept).performClick();
        assertEquals(id, Host.waitForFrame(DRIVER, "mobileAcceptAirportServiceCandidateSolicitude", 1).getInt("service_id"));
        Host.waitUntilClosed(screen);

        offer(DRIVER, "500");
        screen = candidateWithout(null, "flight");
        screen.findViewById(R.id.buttonAccept).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Host.waitUntilClosed(screen);

        offer(DRIVER, "500");
        screen = candidateWithout(null, "flight");
        screen.findViewById(R.id.buttonDecline).performClick();
        assertTrue(screen.isFinishing());

        assertTrue(Robolectric.buildActivity(IncomingAirportServiceCandidateActivity.class).setup().destroy().get().isFinishing());
    }

    @Test
    public void busyDriverDeclinesByItself() throws Exception {
        DashboardActivity dashboard = online();
        final Controller controller = new Controller(dashboard);
        // The button shows the current state (Disponible); a tap turns the vehicle busy (4).
        dashboard.findViewById(R.id.btn_taxi_dashboard_available).performClick();
        Host.waitUntil("the busy state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.getVehicleStateCode() == 4;
            }
        });
        String[][] kinds = {{"10", "mobileDeclineTaxiServiceSolicitude"}, {"401", "mobileTaxiServiceOfferSolicitudeDecline"},
                {"421", "mobileTaxiServiceScheduledOfferSolicitudeDecline"}, {"510", "mobileDeclineAirportServiceSolicitude"}};
        for (String[] kind : kinds) {
            int id = offer(DRIVER, kind[0]);
            JSONObject decline = Host.waitForFrame(DRIVER, kind[1], 1);
            assertEquals(id, decline.getInt("service_id"));
            assertEquals(99, decline.getInt("reason"));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void lostAckIsRecoveredOnlyForItsService() throws Exception {
        online();
        int other = offer(DRIVER, "10");
        IncomingTaxiServiceActivity screen = screen(IncomingTaxiServiceActivity.class);
        screen.findViewById(R.id.buttonDecline).performClick();
        Host.waitUntilClosed(screen);

        Host.operator("withhold-ack", "user_id", String.valueOf(DRIVER));
        int lost = offer(DRIVER, "10");
        screen = screen(IncomingTaxiServiceActivity.class);
        screen.findViewById(R.id.buttonAccept).performClick();
        Host.waitForFrame(DRIVER, "mobileAcceptTaxiServiceSolicitude", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Host.waitUntilClosed(screen);
        Controller controller = new Controller(screen);
        assertEquals(Long.valueOf(lost), controller.getLastServiceAcceptedMissed());
        assertFalse(controller.hasATaxiService());

        // 202 for another service is ignored; frames are handled in order, so the second one finds the driver free.
        Host.operator("send", "user_id", String.valueOf(DRIVER), "frame", "missed", "service_id", String.valueOf(other));
        Host.operator("send", "user_id", String.valueOf(DRIVER), "frame", "missed");
        assertEquals(TaxiServiceActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertActive(controller, lost);
    }

    @Test
    public void taximeterModeOpensTheTaximeterRideScreen() throws Exception {
        Intent home = Host.pickVehicle(Host.signIn("mrodriguez", "taxi5678"), 0);
        assertEquals(TaximeterActivity.class.getName(), home.getComponent().getClassName());
        Host.goOnline(2);
        int id = offer(2, "10");
        IncomingTaxiServiceActivity screen = screen(IncomingTaxiServiceActivity.class);
        screen.findViewById(R.id.buttonAccept).performClick();
        assertEquals(TaxiServiceTaximeterActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertActive(new Controller(screen), id);
    }

    /**
     * Decline, timeout and accept of one kind of offer, each on a new offer: the first two leave
     * the driver free for the next one; the acknowledged accept either makes the service the
     * active one (then the next offer is declined by SocketService) or just closes the screen.
     */
    private static <T extends Activity> void takeEveryWayOut(String kind, Class<T> type, String decline, String timeout,
                                                             String accept, boolean becomesActive) throws Exception {
        online();

        int id = offer(DRIVER, kind, "name", "Ana", "lastname", "Mora", "origin_address", "Calle 80 # 10-20");
        T screen = screen(type);
        if (type == IncomingAirportServiceCandidateActivity.class) {
            // The candidacy hides the passenger and shows the airport as the pickup.
            assertEquals("Aeropuerto El Dorado", text(screen, R.id.textViewAirportName));
        } else {
            assertEquals("Ana Mora", text(screen, R.id.textViewPassengerName));
            assertEquals("Calle 80 # 10-20", text(screen, R.id.textViewStartLocation));
        }
        String counter = text(screen, R.id.textViewTimeoutCounter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Integer.parseInt(text(screen, R.id.textViewTimeoutCounter)) < Integer.parseInt(counter));
        screen.findViewById(R.id.buttonDecline).performClick();
        assertEquals(id, Host.waitForFrame(DRIVER, decline, 1).getInt("service_id"));
        Host.waitUntilClosed(screen);

        id = offer(DRIVER, kind);
        screen = screen(type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(id, Host.waitForFrame(DRIVER, timeout, 1).getInt("service_id"));
        Host.waitUntilClosed(screen);

        id = offer(DRIVER, kind);
        screen = screen(type);
        screen.findViewById(R.id.buttonAccept).performClick();
        assertEquals(id, Host.waitForFrame(DRIVER, accept, 1).getInt("service_id"));
        Controller controller = new Controller(screen);
        if (becomesActive) {
            assertEquals(TaxiServiceActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
            Host.waitUntilClosed(screen);
            assertActive(controller, id);
            id = offer(DRIVER, kind);
            assertEquals(id, Host.waitForFrame(DRIVER, decline, 2).getInt("service_id"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } else {
            Host.waitUntilClosed(screen);
            assertFalse(controller.hasATaxiService());
            assertEquals(1, controller.getVehicleStateCode());
            offer(DRIVER, kind);
            screen(type);
        }
    }

    /** The driver signs in with the first vehicle, goes online and has the dashboard open (vehicle state 1). */
    private static DashboardActivity online() throws Exception {
        Intent next = Host.pickVehicle(Host.signIn("acastro", "taxi7890"), 0);
        Host.goOnline(DRIVER);
        return Host.open(next, DashboardActivity.class);
    }

    /** Has the operator offer a service of this kind; returns its id. */
    private static int offer(int userId, String kind, String... more) throws Exception {
        String[] base = {"user_id", String.valueOf(userId), "frame", "offer", "kind", kind};
        String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        JSONObject reply = Host.operator("send", all);
        assertEquals(reply.toString(), 1, reply.getInt("code"));
        return reply.getJSONObject("frame").getJSONObject("data").getJSONObject("service").getInt("id");
    }

    /** The screen SocketService started, created as the platform does. */
    private static <T extends Activity> T screen(Class<T> type) {
        T screen = Host.open(Host.nextStartedActivity(), type);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The airport candidacy SocketService started, opened with this key taken out of data (or of data's object). */
    private static IncomingAirportServiceCandidateActivity candidateWithout(String object, String key) throws Exception {
        Intent intent = Host.nextStartedActivity();
        JSONObject request = new JSONObject(intent.getStringExtra(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE));
        JSONObject data = request.getJSONObject("data");
        (object == null ? data : data.getJSONObject(object)).remove(key);
        intent.putExtra(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, request.toString());
        IncomingAirportServiceCandidateActivity screen = Host.open(intent, IncomingAirportServiceCandidateActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertActive(Controller controller, int serviceId) throws Exception {
        assertTrue(controller.hasATaxiService());
        assertEquals(2, controller.getVehicleStateCode());
        assertTrue(controller.getServiceLocalID() > 0);
        assertEquals(serviceId, new JSONObject(controller.getJsonStringTaxiServiceResponse())
                .getJSONObject("data").getJSONObject("service").getInt("id"));
    }
}
