/*
 * Robolectric tests that take a driver through sign-in and going online. They then check the
 * scheduled-service list, its detail screen, the notice screens that operator frames open, and the
 * airport passenger notices. Each test calls online() to reach the dashboard and keep the
 * SocketService in mSocket. It then has Host send operator frames to the user and opens whatever
 * activity was started next. The helpers keep one order: send the frame, open the started screen,
 * check its views, tap a button, then wait until the platform destroys the screen. After notices
 * close, mSocket is read to check that no incoming service is still flagged.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.model.RideService;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Scheduled services, the notices about them and the airport passenger notices. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledServicesTest {

    /**
     * NOTICES and NOTICE_SCREENS are parallel arrays: the notice kind at index i is expected to
     * open the screen at the same index. The loops index one array by the other's length, so both
     * must keep the same length and order.
     */
    private static final String[] NOTICES = {"24", "111", "131", "133", "135"};
    private static final Class<?>[] NOTICE_SCREENS = {NotificationPendingScheduledTaxiServiceActivity.class,
            NotificationTaxiServiceScheduledAssignedActivity.class, NotificationTaxiServiceScheduledAssignedGeodriverActivity.class,
            NotificationTaxiServiceScheduledCanceledGeodriverActivity.class, NotificationTaxiServiceScheduledEditedGeodriverActivity.class};

    /**
     * Set by online() and null until it runs; tests read getHasIncomingService on it after notices
     * close.
     */
    private SocketService mSocket;

    @Before
    public void setUp() {
        // Every test goes through Host for sign-in and operator frames, so dispatch is started
        // before any of them.
        Host.startDispatch();
    }

    @Test
    public void listShowsEachServiceAndItsDetailStartsIt() throws Exception {
        // The list for user 1 is expected to hold exactly two rows, checked in the order of the
        // expected table below.
        ListScheduledTaxiServiceActivity list = list(online("jperez", "taxi1234", 1));
        ListView rows = (ListView) list.findViewById(R.id.custom_list);
        assertEquals(2, rows.getCount());
        String[][] expected = {{"Calle 93 # 14-20", "Lucía Herrera", list.getString(R.string.txt_tipo_servicio_efectivo)},
                {"Carrera 7 # 12-45", "Carlos Ramírez", list.getString(R.string.txt_modo_asignacion_servicio_programado_vale)}};
        for (int i = 0; i < 2; i++) {
            // Passing a null convertView makes the adapter build a fresh row, so its text fields
            // can be read without laying out the list.
            View row = rows.getAdapter().getView(i, null, rows);
            JSONObject service = ((RideService) rows.getItemAtPosition(i)).getJsonServiceObject().getJSONObject("service");
            assertEquals(expected[i][0], text(row, R.id.textViewOriginAddress));
            assertEquals(expected[i][1], text(row, R.id.textViewPassengerName));
            assertEquals(expected[i][2], text(row, R.id.textViewServiceType));
            // The expected date is derived from the row's own scheduledAt, passed through
            // stringDate2HumanDateString with second argument 1 and upper-cased, rather than
            // hard-coded.
            assertEquals(Utils.stringDate2HumanDateString(service.getString("scheduledAt"), 1).toUpperCase(), text(row, R.id.textViewDate));
        }
        // Clicking row 1 (Carlos Ramírez) starts the detail; nextStartedActivity(list) takes that
        // intent and open creates the screen from it.
        shadowOf(rows).performItemClick(1);
        ScheduledTaxiServiceDetailActivity detail = Host.open(Host.nextStartedActivity(list), ScheduledTaxiServiceDetailActivity.class);
        assertEquals("Carlos Ramírez", text(detail.getWindow().getDecorView(), R.id.textViewPassengerName));
        detail.findViewById(R.id.buttonStart).performClick();
        // Start must send a mobileStartScheduledTaxiServiceNow frame for user 1, and its
        // service_id must be 7002, the id expected for the clicked row.
        assertEquals(7002, Host.waitForFrame(1, "mobileStartScheduledTaxiServiceNow", 1).getInt("service_id"));
        // Advancing the main looper by 16 seconds runs delayed work, after which the detail is
        // expected to close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Host.waitUntilClosed(detail);
    }

    /** A service for a client's vehicle shows its plate on the notice and in the detail. */
    @Test
    public void clientVehiclePlateShowsOnTheNoticeAndInTheDetail() throws Exception {
        DashboardActivity dashboard = online("acastro", "taxi7890", 5);
        // Notice kind 111 goes to user 5 with client_plate ABC123; the screen shows the plate
        // after a label, hence the check on the ": ABC123" ending.
        Host.operator("send", "user_id", "5", "frame", "notice", "kind", "111", "client_plate", "ABC123");
        Activity notice = build(NotificationTaxiServiceScheduledAssignedActivity.class);
        assertTrue(text(notice.getWindow().getDecorView(), R.id.textViewClientVehiclePlate).endsWith(": ABC123"));
        close(notice, R.id.buttonAccept);
        // After the notice closes, the same plate is expected on the detail of the first listed
        // service.
        ListScheduledTaxiServiceActivity list = list(dashboard);
        shadowOf((ListView) list.findViewById(R.id.custom_list)).performItemClick(0);
        ScheduledTaxiServiceDetailActivity detail = Host.open(Host.nextStartedActivity(list), ScheduledTaxiServiceDetailActivity.class);
        assertTrue(text(detail.getWindow().getDecorView(), R.id.textViewClientVehiclePlate).endsWith(": ABC123"));
    }

    /** A row without its service opens a detail whose Start sends nothing; Cancel still closes it. */
    @Test
    public void detailWithoutItsServiceStartsNothing() throws Exception {
        online("jperez", "taxi1234", 1);
        // The extra carries only an empty passenger object and no service, so the detail has no
        // service id to start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduledTaxiServiceDetailActivity.class)
                .putExtra(AppSettings.KEY_TAXI_SERVICE_RESPONSE, "{\"passenger\":{}}");
        ScheduledTaxiServiceDetailActivity detail = Host.open(intent, ScheduledTaxiServiceDetailActivity.class);
        detail.findViewById(R.id.buttonStart).performClick();
        // A length of zero means no start frame was recorded for user 1.
        assertEquals(0, Host.sent(1, "mobileStartScheduledTaxiServiceNow").length());
        close(detail, R.id.buttonCancel);
    }

    @Test
    public void withNoServicesTheDialogClosesTheList() throws Exception {
        // User 5 is expected to have no scheduled services, so the list shows a dialog instead of
        // rows.
        DashboardActivity dashboard = online("acastro", "taxi7890", 5);
        dashboard.findViewById(R.id.btn_scheduled_services).performClick();
        ListScheduledTaxiServiceActivity list = Host.open(Host.nextStartedActivity(dashboard), ListScheduledTaxiServiceActivity.class);
        // The dialog appears asynchronously, so the test polls until the latest dialog is showing
        // instead of asserting at once.
        Host.waitUntil("the empty-list dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.latestDialog() != null && Host.latestDialog().isShowing();
            }
        });
        assertEquals(list.getString(R.string.txt_scheduled_service_list_empty), shadowOf(Host.latestDialog()).getMessage().toString());
        // The positive button is expected to both dismiss the dialog and finish the list.
        Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntilClosed(list);
    }

    /** The pending notice carries a destination, so it shows that part too; both buttons close it. */
    @Test
    public void pendingNoticeShowsTheRouteAndClosesEitherWay() throws Exception {
        online("acastro", "taxi7890", 5);
        // Kind 24 is sent twice, closed once with Accept and once with Decline. Each time,
        // closeNotice also checks the drawn route and that no incoming service is left.
        closeNotice("24", NotificationPendingScheduledTaxiServiceActivity.class, R.id.buttonAccept);
        closeNotice("24", NotificationPendingScheduledTaxiServiceActivity.class, R.id.buttonDecline);
        // A later offer must still open IncomingTaxiServiceActivity, which shows that the closed
        // notices left nothing blocking new offers.
        nextOfferComes();
    }

    @Test
    public void scheduledNoticesShowTheirServiceAndCloseWithAccept() throws Exception {
        online("acastro", "taxi7890", 5);
        closeNotice("111", NotificationTaxiServiceScheduledAssignedActivity.class, R.id.buttonAccept);
        closeNotice("131", NotificationTaxiServiceScheduledAssignedGeodriverActivity.class, R.id.buttonAccept);
        closeNotice("133", NotificationTaxiServiceScheduledCanceledGeodriverActivity.class, R.id.buttonAccept);
        closeNotice("135", NotificationTaxiServiceScheduledEditedGeodriverActivity.class, R.id.buttonAccept);
        nextOfferComes();
    }

    /** A notice the driver leaves alone closes itself when its countdown runs out. */
    @Test
    public void noticesCloseThemselvesWhenTheTimeRunsOut() throws Exception {
        online("acastro", "taxi7890", 5);
        for (int i = 0; i < NOTICES.length; i++) {
            notice(NOTICES[i]);
            Activity notice = build(NOTICE_SCREENS[i]);
            // The timeout is read as seconds, and the looper idles one second past it; a timeout
            // of 30, for example, gives 31 s, enough for the countdown to close the notice.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(new Controller(notice).getServiceTimeout() + 1));
            Host.waitUntilClosed(notice);
        }
        // After all five notices expire, the socket must not still flag an incoming service.
        assertFalse(mSocket.getHasIncomingService());
    }

    /** A notice whose passenger has no mobile number still closes with Accept. */
    @SuppressWarnings("unchecked")
    @Test
    public void noticeWithoutAFieldStillClosesWithAccept() throws Exception {
        online("acastro", "taxi7890", 5);
        for (int i = 0; i < NOTICES.length; i++) {
            notice(NOTICES[i]);
            // Removes data.passenger.cellphoneNumber from the notice intent's extra before the
            // screen is created from it.
            Intent intent = nextNoticeWithout(AppSettings.KEY_TAXI_SERVICE_RESPONSE, "passenger", "cellphoneNumber");
            // The cast is unchecked because NOTICE_SCREENS holds Class<?>.
            close(Host.open(intent, (Class<? extends Activity>) NOTICE_SCREENS[i]), R.id.buttonAccept);
        }
    }

    /** A notice opened without its extras closes at once. */
    @SuppressWarnings("unchecked")
    @Test
    public void noticesWithoutExtrasCloseAtOnce() throws Exception {
        online("acastro", "taxi7890", 5);
        for (Class<?> screen : NOTICE_SCREENS) {
            // The intent has no extras, so the screen is expected to finish during creation;
            // waiting without any click is enough.
            Host.waitUntilClosed(Host.open(new Intent(RuntimeEnvironment.getApplication(), screen), (Class<? extends Activity>) screen));
        }
    }

    /**
     * Parallel like NOTICES: the airport kind at index i is expected to open the screen at index
     * i.
     */
    private static final String[] AIRPORT_NOTICES = {"544", "545", "546", "547"};
    private static final Class<?>[] AIRPORT_NOTICE_SCREENS = {NotificationAirportServicePassengerEnterImmigrationActivity.class,
            NotificationAirportServicePassengerLeaveImmigrationActivity.class, NotificationAirportServicePassengerClaimedBaggageActivity.class,
            NotificationAirportServicePassengerReadyWaitingActivity.class};

    @Test
    public void airportNoticesShowWhereThePassengerIs() throws Exception {
        online("acastro", "taxi7890", 5);
        for (int i = 0; i < AIRPORT_NOTICES.length; i++) {
            // The flight values come from the frame actually sent, so the expectations follow
            // whatever data the operator side filled in.
            JSONObject flight = notice(AIRPORT_NOTICES[i]).getJSONObject("data").getJSONObject("flight");
            Activity notice = build(AIRPORT_NOTICE_SCREENS[i]);
            View view = notice.getWindow().getDecorView();
            assertEquals("Lucía Herrera", text(view, R.id.textViewPassengerName));
            assertEquals(flight.getString("arrivalAirportName"), text(view, R.id.textViewAirportName));
            // Terminal and gate appear after a label, so only the ": value" ending is compared.
            assertTrue(text(view, R.id.textViewTerminal).endsWith(": " + flight.getString("arrivalTerminal")));
            assertTrue(text(view, R.id.textViewGate).endsWith(": " + flight.getString("arrivalGate")));
            close(notice, R.id.buttonContinue);
        }
    }

    /** A notice whose service lacks a key it reads still closes with Continue; one with no data closes itself. */
    @Test
    @SuppressWarnings("unchecked")
    public void airportNoticesMissingAKeyStillClose() throws Exception {
        online("acastro", "taxi7890", 5);
        for (int i = 0; i < AIRPORT_NOTICES.length; i++) {
            notice(AIRPORT_NOTICES[i]);
            // Removes data.service.voucherCode from the airport extra.
            Intent intent = nextNoticeWithout(AppSettings.KEY_AIRPORT_SERVICE_RESPONSE, "service", "voucherCode");
            close(Host.open(intent, (Class<? extends Activity>) AIRPORT_NOTICE_SCREENS[i]), R.id.buttonContinue);
        }
        // Built with no intent and no extras, the baggage screen is expected to be finishing right
        // after setup.
        assertTrue(Robolectric.buildActivity(NotificationAirportServicePassengerClaimedBaggageActivity.class).setup().get().isFinishing());
    }

    /** The next notice's intent, with one key taken out of data.<object> of the frame in this extra. */
    private static Intent nextNoticeWithout(String extra, String object, String key) throws Exception {
        // Takes the next activity started anywhere, which is the notice the socket launched.
        Intent intent = Host.nextStartedActivity();
        JSONObject frame = new JSONObject(intent.getStringExtra(extra));
        // getJSONObject throws JSONException when data or the named object is absent, so the frame
        // must carry both; remove on an absent key does nothing.
        frame.getJSONObject("data").getJSONObject(object).remove(key);
        // putExtra replaces the old string stored under the same key.
        return intent.putExtra(extra, frame.toString());
    }

    /** Opens the scheduled list from the dashboard and waits for its rows. */
    private static ListScheduledTaxiServiceActivity list(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.btn_scheduled_services).performClick();
        ListScheduledTaxiServiceActivity list = Host.open(Host.nextStartedActivity(dashboard), ListScheduledTaxiServiceActivity.class);
        final ListView rows = (ListView) list.findViewById(R.id.custom_list);
        // The list is treated as loaded once its ListView has an adapter.
        Host.waitUntil("the scheduled list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null;
            }
        });
        return list;
    }

    /** The operator sends the notice; it shows the passenger and the route, centred, and the button closes it. */
    private void closeNotice(String kind, Class<? extends FragmentActivity> screen, int button) {
        notice(kind);
        Activity notice = build(screen);
        assertEquals("Lucía Herrera", text(notice.getWindow().getDecorView(), R.id.textViewPassengerName));
        // A one-element array lets the anonymous callback store the map, since Java only lets
        // inner classes capture effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) notice).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        Host.waitUntil("the route on the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The route counts as drawn once the map holds exactly one polyline and two
                // markers.
                return map[0] != null && map[0].getPolylines().size() == 1 && map[0].getMarkers().size() == 2;
            }
        });
        // A non-null camera target is taken to show that the camera was moved onto the route.
        assertNotNull("the camera on the route", map[0].getCameraTarget());
        close(notice, button);
        assertFalse(mSocket.getHasIncomingService());
    }

    private void nextOfferComes() {
        // A plain offer frame is sent to user 5, the same user the notices go to.
        Host.operator("send", "user_id", "5", "frame", "offer");
        assertEquals(IncomingTaxiServiceActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject notice(String kind) {
        try {
            // Every notice goes to user 5 with passenger 303 and the same destination. The sent
            // frame is returned so callers can compare screens against its data.
            return Host.operator("send", "user_id", "5", "frame", "notice", "kind", kind, "passenger_id", "303",
                    "destination", "4.70159,-74.14690", "destination_address", "Aeropuerto El Dorado").getJSONObject("frame");
        } catch (Exception e) {
            // Wraps checked exceptions in AssertionError, so callers need not declare them and the
            // test fails.
            throw new AssertionError(e);
        }
    }

    /** Creates the screen SocketService started. */
    @SuppressWarnings("unchecked")
    private static Activity build(Class<?> screen) {
        // The no-argument nextStartedActivity is used because SocketService, not an activity,
        // starts these screens.
        return Host.open(Host.nextStartedActivity(), (Class<? extends Activity>) screen);
    }

    /** The button closes the notice, and the platform destroys it. */
    private static void close(Activity notice, int button) {
        notice.findViewById(button).performClick();
        // isFinishing right after the click shows the button itself finished the screen;
        // waitUntilClosed then waits for its destruction.
        assertTrue(notice.isFinishing());
        Host.waitUntilClosed(notice);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Signs in, through the terms when the driver has not accepted them, and goes online. */
    private DashboardActivity online(String username, String password, int userId) throws Exception {
        SignInActivity signIn = Host.signIn(username, password);
        Intent next = Host.pickVehicle(signIn, 0);
        // pickVehicle returns the next intent; when it targets the terms screen, the driver must
        // agree before reaching the dashboard.
        if (next.getComponent().getClassName().equals(TermsAndConditionsActivity.class.getName())) {
            TermsAndConditionsActivity terms = Host.open(next, TermsAndConditionsActivity.class);
            terms.findViewById(R.id.buttonAgree).performClick();
            Host.waitUntilClosed(terms);
            // The terms result is handed back to sign-in as the platform would deliver it, and
            // sign-in then starts the dashboard intent.
            shadowOf(signIn).receiveResult(next, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
            next = Host.nextStartedActivity(signIn);
        }
        // Going online happens before the dashboard is created, and the returned service is kept
        // in mSocket for later checks.
        mSocket = Host.goOnline(userId);
        return Host.open(next, DashboardActivity.class);
    }
}
