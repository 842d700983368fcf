/*
 * Drives the signed-in dashboard and the screens of its menu under Robolectric, checking both what
 * the screens show and the frames the app sends to dispatch. Most tests begin with online(), which
 * signs in, picks a vehicle, goes online and opens the dashboard, keeping the returned
 * SocketService in a static field for the overlay checks. Sent frames are awaited with
 * Host.waitForFrame, whose last argument grows by one for each further frame of the same kind
 * within a test. Dispatch replies are injected with Host.operator, and UI effects that arrive
 * later are polled with Host.waitUntil instead of being asserted at once.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.adapter.service.accepted.ServiceAcceptedListAdapter;
import com.mibenix.taxiseguro.taxsur.driver.database.SQLiteHelper;
import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.model.Message;
import com.mibenix.taxiseguro.taxsur.driver.model.RideService;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The signed-in driver's dashboard and the screens of its menu, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Set by every call to online() and read only through Host.overlays(socket). It is static so
     * that the static helper online() can store it.
     */
    private static SocketService socket;

    @Before
    public void setUp() {
        // Runs before every test, ahead of the sign-in that online() performs.
        Host.startDispatch();
    }

    /** The platform stops the service with the test's process; its timers would outlive the test. */
    /** acastro signs in with his vehicle, the services start, the dashboard opens and binds the socket. */
    private static DashboardActivity online() throws Exception {
        // The order matters here. pickVehicle takes the sign-in screen and chooses the first
        // vehicle (index 0), and it returns the intent that later opens the dashboard. goOnline
        // runs before that intent is opened, so the dashboard starts with its services already up.
        SignInActivity signIn = Host.signIn("acastro", "taxi7890");
        Intent next = Host.pickVehicle(signIn, 0);
        socket = Host.goOnline(5);
        DashboardActivity dashboard = Host.open(next, DashboardActivity.class);
        // Runs everything queued on the main looper, so work the dashboard posted while opening is
        // done before a test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id that the view's background was created from, so an icon can be
     * compared directly with an R.drawable id.
     */
    private static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void dashboardShowsTheDriverOnline() throws Exception {
        final DashboardActivity dashboard = online();
        // Waits for the first position report and checks its coordinates against Host's fixed
        // position (tolerance 1e-9) and its vehicle_id of 51.
        JSONObject report = Host.waitForFrame(5, "mobilePositionReport", 1);
        assertEquals(Host.LATITUDE, report.getDouble("latitude"), 1e-9);
        assertEquals(Host.LONGITUDE, report.getDouble("longitude"), 1e-9);
        assertEquals(51, report.getInt("vehicle_id"));
        // Both status values carry a leading space, so the expected text is " OK" and not "OK".
        Host.waitUntil("Internet and GPS OK", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(dashboard, R.id.txt_taxi_dashboard_internet_value).equals(" OK")
                        && text(dashboard, R.id.txt_taxi_dashboard_gps_value).equals(" OK");
            }
        });
        assertEquals("Andrés Castro", text(dashboard, R.id.textViewDriverName));
        assertEquals("TSR555", text(dashboard, R.id.textViewCabNumber));
        Host.waitUntil("the driver's picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) dashboard.findViewById(R.id.imageViewDriverPicture)).getDrawable() != null;
            }
        });
    }

    /**
     * The buttons swap only after dispatch acknowledges the status. That is why each click is
     * followed by a frame check and then a poll, not an immediate visibility assert.
     */
    @Test
    public void availableAndBusyChangeOnDispatchAck() throws Exception {
        final DashboardActivity dashboard = online();
        final View available = dashboard.findViewById(R.id.btn_taxi_dashboard_available);
        final View busy = dashboard.findViewById(R.id.btn_taxi_dashboard_busy);

        available.performClick();
        // Available sends vehicle_status_code 4 in the first mobileVehicleStatus frame. Busy later
        // sends 1 in the second.
        assertEquals(4, Host.waitForFrame(5, "mobileVehicleStatus", 1).getInt("vehicle_status_code"));
        Host.waitUntil("the Busy button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return busy.getVisibility() == View.VISIBLE && available.getVisibility() == View.GONE;
            }
        });
        // The saved vehicle state is read only after the button swap, and a new Controller built
        // on the dashboard reads it back.
        assertEquals(4, new Controller(dashboard).getVehicleStateCode());

        busy.performClick();
        assertEquals(1, Host.waitForFrame(5, "mobileVehicleStatus", 2).getInt("vehicle_status_code"));
        Host.waitUntil("the Available button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return available.getVisibility() == View.VISIBLE && busy.getVisibility() == View.GONE;
            }
        });
        assertEquals(1, new Controller(dashboard).getVehicleStateCode());
        // Dispatch also holds vehicleState 1 for user 5 after the second acknowledgement.
        assertEquals(1, Host.driver(5).getInt("vehicleState"));
    }

    /**
     * Each alarm item at index i sends alert_id i + 1, so the first item sends 1. Panic then sends
     * alert_id 6 as the next mobileNotifyVehicleAlert frame, number alerts.length + 1.
     */
    @Test
    public void alertsAndPanicReachDispatch() throws Exception {
        final DashboardActivity dashboard = online();
        String[] alerts = dashboard.getResources().getStringArray(R.array.option_list_dashboard_dialog_alarms);
        for (int i = 0; i < alerts.length; i++) {
            dashboard.findViewById(R.id.btn_central_alerts).performClick();
            shadowOf(Host.latestDialog()).clickOnItem(i);
            assertEquals(i + 1, Host.waitForFrame(5, "mobileNotifyVehicleAlert", i + 1).getInt("alert_id"));
        }

        final View panicMark = dashboard.findViewById(R.id.image_view_panic_sent);
        dashboard.findViewById(R.id.btn_panic).performClick();
        // The panic mark appears with ic_sent as soon as the button is clicked, before any reply
        // arrives.
        assertEquals(View.VISIBLE, panicMark.getVisibility());
        assertEquals(R.drawable.ic_sent, drawableOf(panicMark));
        assertEquals(6, Host.waitForFrame(5, "mobileNotifyVehicleAlert", alerts.length + 1).getInt("alert_id"));
        // The mark changes to ic_received only after the acknowledgement. The dialog with the
        // panic message is checked after that point.
        Host.waitUntil("the panic acknowledgement", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawableOf(panicMark) == R.drawable.ic_received;
            }
        });
        AlertDialog dialog = Host.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dashboard.getString(R.string.txt_taxi_dashboard_panic_alert_dialog_fragment_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void driverAndDispatchChat() throws Exception {
        DashboardActivity dashboard = online();
        dashboard.findViewById(R.id.btn_chat).performClick();
        // The chat screen is built from the intent the dashboard started. Keeping its
        // ActivityController lets the test take it through pause, stop and destroy later.
        ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, Host.nextStartedActivity(dashboard)).setup();
        final ChatActivity chat = opened.get();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) chat.findViewById(R.id.inputMsg)).setText("Voy hacia la calle 80");
        chat.findViewById(R.id.btnSend).performClick();
        // Text typed and sent from the chat goes out as the first mobileChatMessage frame.
        assertEquals("Voy hacia la calle 80", Host.waitForFrame(5, "mobileChatMessage", 1).getString("message"));

        Host.operator("send", "user_id", "5", "frame", "chat", "message", "Recoja en la carrera 7");
        // While the chat is open, an incoming dispatch message is added to its list as the second
        // row, and no notification with id 1 is posted.
        Host.waitUntil("the dispatch message in the open chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages(chat).getCount() == 2;
            }
        });
        assertEquals("Recoja en la carrera 7", ((Message) messages(chat).getItem(1)).getMessage());
        final NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1));

        // Once the chat screen is destroyed, the next dispatch message has to surface as
        // notification 1 instead of as a row in a list.
        opened.pause().stop().destroy();
        Host.operator("send", "user_id", "5", "frame", "chat", "message", "¿Me confirma?");
        Host.waitUntil("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification(1) != null;
            }
        });
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("¿Me confirma?", shadowOf(notification).getContentText().toString());

        // Reopened from the notification, the chat lists the kept messages with their senders.
        ChatActivity reopened = Host.open(shadowOf(notification.contentIntent).getSavedIntent(), ChatActivity.class);
        ListAdapter history = messages(reopened);
        assertEquals(3, history.getCount());
        // Dispatch messages carry the app name as their sender.
        String dispatch = reopened.getString(R.string.app_name);
        String[] senders = {"Andrés Castro", dispatch, dispatch};
        String[] texts = {"Voy hacia la calle 80", "Recoja en la carrera 7", "¿Me confirma?"};
        for (int i = 0; i < 3; i++) {
            Message message = (Message) history.getItem(i);
            assertEquals(texts[i], message.getMessage());
            assertEquals(senders[i], message.getFromName());
            // Only the first message, the one the driver sent, is marked as self.
            assertEquals(i == 0, message.isSelf());
        }
    }

    @Test
    public void serviceHistoryListsFinishedServices() throws Exception {
        DashboardActivity dashboard = online();
        dashboard.findViewById(R.id.btn_service_history).performClick();
        // With no finished service stored yet, opening the history shows the empty dialog.
        // Confirming it finishes that screen.
        ListTaxiServiceAcceptedActivity empty = Host.open(Host.nextStartedActivity(dashboard), ListTaxiServiceAcceptedActivity.class);
        AlertDialog dialog = Host.latestDialog();
        assertEquals(dashboard.getString(R.string.txt_service_history_empty), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());

        // A scheduled service from dispatch (typeCode 2), kept as the app keeps an accepted service
        // (BaseIncomingServiceActivity.startAcceptedService) and closed as the ride screens close it.
        String frame = Host.operator("send", "user_id", "5", "frame", "notice", "kind", "24",
                "origin_address", "Calle 26 # 68-91").getJSONObject("frame").toString();
        // A new Controller on the dashboard context reads and writes the same session as the app.
        // The frame is stored as the current service response, so the getters that follow take its
        // type and state from it.
        Controller controller = new Controller(dashboard);
        controller.setJsonStringTaxiServiceResponse(frame);
        new SQLiteHelper(dashboard).saveService(controller.getUserId(), controller.getVehicleId(), controller.createUniqueServiceID(),
                frame, controller.getJsonStringTaximeterConfigurationResponse(), "{}", Utils.currentDateTimeString(),
                controller.getServiceType(), controller.getServiceTypeCode(), controller.getServiceState(),
                controller.getServiceStateCode(), controller.getServiceAssignmentMode());
        // The service is finished only after it has been saved, which is what puts it in the
        // history list.
        controller.finishService();

        dashboard.findViewById(R.id.btn_service_history).performClick();
        ListTaxiServiceAcceptedActivity history = Host.open(Host.nextStartedActivity(dashboard), ListTaxiServiceAcceptedActivity.class);
        ListView list = (ListView) history.findViewById(R.id.custom_list);
        // The history holds exactly that one service, and its row shows the origin address sent in
        // the frame.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Calle 26 # 68-91", ((TextView) row.findViewById(R.id.textViewOriginAddress)).getText().toString());
        // assertSame shows that the second opening raised no newer dialog, so the empty message
        // did not come back.
        assertSame(dialog, Host.latestDialog());
    }

    /**
     * The adapter reuses a row. The row built for a dated service is passed back in for a service
     * without a date, and its date text must be cleared instead of keeping the old value.
     */
    @Test
    public void aRecycledHistoryRowShowsNoDateForAServiceWithoutOne() {
        RideService dated = new RideService();
        dated.setCreatedAt(Utils.string2Date("2026-12-17 08:00:00"));
        ServiceAcceptedListAdapter adapter = new ServiceAcceptedListAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<RideService>(Arrays.asList(dated, new RideService())));
        View row = adapter.getView(0, null, null);
        assertTrue(text(row, R.id.textViewDate).length() > 0);

        assertEquals("", text(adapter.getView(1, row, null), R.id.textViewDate));
    }

    @Test
    public void accountStatusShowsDispatchFigures() throws Exception {
        DashboardActivity dashboard = online();
        shadowOf(dashboard).clickMenuItem(R.id.action_account_status);
        final AccountStatusActivity account = Host.open(Host.nextStartedActivity(dashboard), AccountStatusActivity.class);
        // A non-empty balance text is taken as the sign that the account reply has been shown.
        // Only after that are the remaining fields read.
        Host.waitUntil("the account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(account, R.id.textViewBalanceService).length() > 0;
            }
        });
        assertEquals(4.5f, ((RatingBar) account.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        // Amounts are formatted by Utils.double2Currency with a "$" prefix. The last transaction
        // uses "- $", and the recharge date is Utils' human format 1 in upper case.
        assertEquals("$" + Utils.double2Currency(120000), text(account, R.id.textViewBalanceService));
        assertEquals("$" + Utils.double2Currency(80000), text(account, R.id.textViewBalanceAccount));
        assertEquals("$" + Utils.double2Currency(50000), text(account, R.id.textViewLastRecharge));
        assertEquals(Utils.stringDate2HumanDateString("2024-05-02 09:15:00", 1).toUpperCase(), text(account, R.id.textViewLastRechargeDate));
        assertEquals("37", text(account, R.id.textViewCounterTaxiServiceAccepted));
        assertEquals("- $" + Utils.double2Currency(30000), text(account, R.id.textViewLastTransaction));
        assertEquals(account.getString(R.string.txt_transaction_payment_gas), text(account, R.id.textViewLastTransactionType));
        assertTrue(text(account, R.id.textViewAccountInformation).startsWith(account.getString(R.string.txt_account_status_active)));
    }

    @Test
    public void profileAndMapShowTheDriver() throws Exception {
        DashboardActivity dashboard = online();
        shadowOf(dashboard).clickMenuItem(R.id.action_profile);
        ProfileActivity profile = Host.open(Host.nextStartedActivity(dashboard), ProfileActivity.class);
        // The profile fields come from the signed-in driver and the chosen vehicle.
        assertEquals("Andrés", text(profile, R.id.textViewDriverName));
        assertEquals("Castro", text(profile, R.id.textViewDriverLastname));
        assertEquals("80123456", text(profile, R.id.textViewDriverIdentification));
        assertEquals("acastro", text(profile, R.id.textViewUsername));
        assertEquals("3109876543", text(profile, R.id.textViewMobileNumber));
        assertEquals("TSR555", text(profile, R.id.textViewVehiclePlate));

        shadowOf(dashboard).clickMenuItem(R.id.action_map_my_position);
        final MapMyPositionActivity map = Host.open(Host.nextStartedActivity(dashboard), MapMyPositionActivity.class);
        // The map loads asynchronously, so the test polls until it exists with exactly one marker.
        // Only then are the marker and camera compared with Host's fixed position.
        Host.waitUntil("the marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.map != null && map.map.getMarkers().size() == 1;
            }
        });
        assertEquals(Host.LATITUDE, map.map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(Host.LONGITUDE, map.map.getCameraTarget().longitude, 1e-9);
    }

    @Test
    public void settingsGiveNightModeAndSilenceDispatchMessages() throws Exception {
        // Allowing overlays lets the socket service show an incoming dispatch message as an
        // overlay over the dashboard.
        ShadowSettings.setCanDrawOverlays(true);
        DashboardActivity dashboard = online();
        Host.operator("send", "user_id", "5", "frame", "chat", "message", "Hay trancón en la 68");
        Host.waitUntil("the overlay", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.overlays(socket).size() == 1;
            }
        });
        assertEquals("Hay trancón en la 68", text(Host.overlays(socket).get(0), R.id.textView));
        // Closing the overlay removes it from the service's list at once, without polling.
        Host.overlays(socket).get(0).findViewById(R.id.buttonClose).performClick();
        assertEquals(0, Host.overlays(socket).size());

        shadowOf(dashboard).clickMenuItem(R.id.action_preferences);
        // Choosing preferences finishes the dashboard. Leaving settings with back starts a new
        // one, and that new dashboard is checked for the dark background.
        assertTrue(dashboard.isFinishing());
        SettingsActivity settings = Host.open(Host.nextStartedActivity(dashboard), SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Both preferences are toggled by tapping them in the list, as a driver would.
        click(fragment, "night_mode_checkbox");
        click(fragment, "locked_screen_messages_checkbox");
        settings.onBackPressed();
        DashboardActivity night = Host.open(Host.nextStartedActivity(settings), DashboardActivity.class);
        View root = ((ViewGroup) night.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(night.getResources().getColor(R.color.dark_background), ((ColorDrawable) root.getBackground()).getColor());

        // Frames are handled in order: once the second message notifies, the first has been decided.
        Host.operator("send", "user_id", "5", "frame", "chat", "message", "Ya despejaron");
        Host.operator("send", "user_id", "5", "frame", "chat", "message", "Gracias");
        final NotificationManager notifications = (NotificationManager) night.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitUntil("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification last = shadowOf(notifications).getNotification(1);
                return last != null && shadowOf(last).getContentText().toString().equals("Gracias");
            }
        });
        // After the notification for the second message, idling the looper settles any UI work
        // left over. With both settings toggled, the messages notify but no overlay appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Host.overlays(socket).size());
    }

    private static ListAdapter messages(ChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.list_view_messages)).getAdapter();
    }

    /**
     * A separate overload for plain views, used for adapter rows and overlays that are not
     * activities.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a preference in the settings list, as the driver does. */
    private static void click(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        int position = 0;
        // The scan has no bound, so the key must be present in the list.
        while (!key.equals(((Preference) list.getAdapter().getItem(position)).getKey())) {
            position++;
        }
        // The row view is built freshly and the position doubles as the item id. The click goes
        // through the list as a tap on that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
