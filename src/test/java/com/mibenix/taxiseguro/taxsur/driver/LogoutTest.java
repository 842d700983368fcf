/*
 * Robolectric tests of three ways a driver's session ends: the dashboard's logout button, the
 * taximeter screen's logout menu item, and a logout frame the dispatch operator sends for a user
 * id. Before each test the dispatch is started; the test then signs a driver in through Host,
 * picks the first vehicle, goes online and opens the screen the returned intent names.
 * assertSignedOut then checks three things: the started screen is sign-in, the local Controller
 * session is gone, and dispatch no longer marks that driver as logged in.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.library.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The driver leaves (dashboard, taximeter screen) or dispatch closes the session (socket 200). */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() {
        // Every sign-in and frame in these tests goes through the dispatch, so it is started
        // before each one.
        Host.startDispatch();
    }

    @Test
    public void fromTheDashboard() throws Exception {
        DashboardActivity dashboard = Host.open(signInAndGoOnline("acastro", "taxi7890", 5), DashboardActivity.class);
        // Clears the alert dialogs Robolectric has recorded, so a dialog left over from sign-in
        // cannot be the one confirm presses.
        ShadowAlertDialog.reset();
        dashboard.findViewById(R.id.btn_logout).performClick();
        confirm();
        assertSignedOut(Host.nextStartedActivity(), 5);
    }

    /** Also the taximeter mode's sign-in: it opens TaximeterActivity. */
    @Test
    public void fromTheTaximeterScreen() throws Exception {
        Intent next = signInAndGoOnline("mrodriguez", "taxi5678", 2);
        TaximeterActivity taximeter = Host.open(next, TaximeterActivity.class);
        ShadowAlertDialog.reset();
        shadowOf(taximeter).clickMenuItem(R.id.action_logout);
        // The menu click is handled through the main looper; idling it lets the confirmation
        // dialog show before confirm looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertSignedOut(Host.nextStartedActivity(), 2);
    }

    @Test
    public void dispatchClosesTheSession() throws Exception {
        Host.open(signInAndGoOnline("acastro", "taxi7890", 5), DashboardActivity.class);
        // The frame is addressed to user 5, the driver put online above; the app answers it by
        // starting the automatic-logout notice.
        Host.operator("send", "user_id", "5", "frame", "logout");
        NotificationAutomaticLogoutActivity notice = Host.open(Host.nextStartedActivity(), NotificationAutomaticLogoutActivity.class);
        assertEquals(SignInActivityTest.text(R.string.layout_textview_notification_message_notification_logout),
                ((TextView) notice.findViewById(R.id.textViewActionMesssage)).getText().toString());
        notice.findViewById(R.id.buttonContinue).performClick();
        // Continue on the notice starts the sign-in screen from the notice itself, so the started
        // intent is read from it.
        assertSignedOut(Host.nextStartedActivity(notice), 5);
    }

    /**
     * The intent from picking vehicle 0 is kept before going online and returned, so the caller
     * opens that screen once the driver id is online.
     */
    private static Intent signInAndGoOnline(String username, String password, int userId) throws Exception {
        Intent next = Host.pickVehicle(Host.signIn(username, password), 0);
        Host.goOnline(userId);
        return next;
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog; callers reset the dialog record
        // first.
        Host.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The server was told, the session is cleared and the sign-in screen is the one started. */
    private static void assertSignedOut(Intent started, final int userId) throws Exception {
        // The local session is checked at once, but the server side is polled, because the logout
        // request reaches dispatch only after this point.
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(new Controller(RuntimeEnvironment.getApplication()).isLoggedIn());
        Host.waitUntil("the server to be told", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !Host.driver(userId).getBoolean("loggedIn");
            }
        });
    }
}
