/*
 * Robolectric tests for driver sign-in: server refusals, local form checks, the GPS-off prompt,
 * picking a listed vehicle and typing a plate. Host drives sign-in and going online, while
 * launcher() builds the activity directly when a test needs the form itself. launcher,
 * dialogShowing and text are package-private, so other tests in this package can call them.
 */
package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void serverRefusalsGetTheirMessages() {
        // An existing user with a wrong password and an unknown user must each get their own
        // message in the latest dialog.
        Host.signIn("lgomez", "wrong-password");
        assertEquals(text(R.string.signin_alertdialog_response_error_wrong_password), shadowOf(Host.latestDialog()).getMessage().toString());
        Host.signIn("nadie", "taxi9012");
        assertEquals(text(R.string.signin_alertdialog_response_error_user_does_not_exist), shadowOf(Host.latestDialog()).getMessage().toString());
    }

    @Test
    public void formRefusesBlankAndShortFieldsWithoutSending() {
        // A GPS position is set first, unlike the GPS-off test, so only the form's own checks
        // refuse the input.
        Host.gpsAt(Host.LATITUDE, Host.LONGITUDE, 0);
        SignInActivity signIn = launcher();
        EditText username = (EditText) signIn.findViewById(R.id.textFieldLogin);
        EditText password = (EditText) signIn.findViewById(R.id.textFieldPassword);
        // A single space counts as a blank password, and "abc" is refused as too short; each error
        // is read from the field itself.
        tapLogIn(signIn, "acastro", " ");
        assertEquals(text(R.string.error_login_password_required), String.valueOf(password.getError()));
        tapLogIn(signIn, "acastro", "abc");
        assertEquals(text(R.string.error_login_invalid_password), String.valueOf(password.getError()));
        tapLogIn(signIn, " ", "taxi7890");
        assertEquals(text(R.string.error_login_email_required), String.valueOf(username.getError()));
        // login_status staying GONE shows that none of the three taps started a request.
        assertEquals(View.GONE, signIn.findViewById(R.id.login_status).getVisibility());
    }

    @Test
    public void gpsOffShowsTheSettingsPromptAndSendsNothing() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned off before launch, so tapping log in must prompt instead of
        // sending.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SignInActivity signIn = launcher();
        tapLogIn(signIn, "acastro", "taxi7890");
        assertEquals(View.GONE, signIn.findViewById(R.id.login_status).getVisibility());
        assertEquals(text(R.string.txt_dialog_gps_message_no_gps), shadowOf(Host.latestDialog()).getMessage().toString());
        Host.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The prompt's positive button must start the location settings action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Host.nextStartedActivity(signIn).getAction());
    }

    @Test
    public void driverPicksAVehicleAndGoesOnline() throws Exception {
        SignInActivity signIn = Host.signIn("acastro", "taxi7890");
        Intent next = Host.pickVehicle(signIn, 0);
        SocketService socket = Host.goOnline(5);
        DashboardActivity dashboard = Host.open(next, DashboardActivity.class);
        // The app must report the driver as logged in, and the server-side record for driver 5
        // must have socketLoggedIn set.
        assertTrue(new Controller(dashboard).isLoggedIn());
        assertTrue(Host.driver(5).getBoolean("socketLoggedIn"));
    }

    @Test
    public void driverTypesThePlateAndAShortOneIsRefused() throws Exception {
        SignInActivity signIn = Host.signIn("lgomez", "taxi9012");
        // lgomez gets the plate dialog; the five-character plate "WPQ5" is refused with a toast.
        typePlate("WPQ32");
        assertEquals(text(R.string.text_dialog_sign_in_validation_enter_the_vehicle_license), ShadowToast.getTextOfLatestToast());
        // Clearing the recorded dialogs lets the next latestDialog be the new plate dialog rather
        // than the refused one.
        ShadowAlertDialog.reset();
        signIn.findViewById(R.id.buttonLogIn).performClick();
        Host.waitUntil("the plate dialog again", dialogShowing());
        typePlate("WPQ654");
        Intent next = Host.nextStartedActivity(signIn);
        Host.goOnline(3);
        Host.open(next, DashboardActivity.class);
        // The plate recorded for driver 3's vehicle must match what was typed.
        assertEquals("WPQ654", Host.driver(3).getJSONObject("vehicle").getString("plate"));
    }

    private static void typePlate(String plate) {
        AlertDialog dialog = Host.latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_dialog_sign_in_vehicle_license)).setText(plate);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work, so the button's effects are in place before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher with the permissions notice closed. */
    static SignInActivity launcher() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Launching may show a permissions notice; it is dismissed and the records reset, so later
        // latestDialog calls see only dialogs the test causes.
        if (Host.latestDialog() != null) {
            Host.latestDialog().dismiss();
        }
        ShadowAlertDialog.reset();
        return signIn;
    }

    private static void tapLogIn(SignInActivity signIn, String username, String password) {
        ((EditText) signIn.findViewById(R.id.textFieldLogin)).setText(username);
        ((EditText) signIn.findViewById(R.id.textFieldPassword)).setText(password);
        signIn.findViewById(R.id.buttonLogIn).performClick();
    }

    static Callable<Boolean> dialogShowing() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.latestDialog() != null && Host.latestDialog().isShowing();
            }
        };
    }

    /**
     * Resolves a string resource through the application context.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
