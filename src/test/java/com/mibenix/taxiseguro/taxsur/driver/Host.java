package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;
import com.mibenix.taxiseguro.taxsur.driver.service.TaximeterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import dispatch.DispatchServer;

/**
 * The host's part under Robolectric: the dispatch stand-in, the device's GPS, the services and the
 * activities the app starts, and waiting for replies that arrive on the main looper.
 */
final class Host {

    static final double LATITUDE = 4.6097;
    static final double LONGITUDE = -74.0817;

    private static final List<ServiceController<?>> STARTED_SERVICES = new ArrayList<>();

    /** Screens the host created; the platform destroys each one soon after it finishes itself. */
    private static final List<ActivityController<? extends Activity>> OPEN_SCREENS = new ArrayList<>();

    private Host() {
    }

    /** Starts the dispatch stand-in once per JVM and brings its state back to the data file. */
    static void startDispatch() {
        // Services of an earlier test would reconnect and log in again: the platform stops them.
        for (ServiceController<?> service : STARTED_SERVICES) {
            service.destroy();
        }
        STARTED_SERVICES.clear();
        OPEN_SCREENS.clear();
        DispatchServer.startIfNotRunning();
        operator("reset");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
    }

    /** Calls the stand-in's operator interface: operator("send", "user_id", "1", "frame", "chat", ...). */
    static JSONObject operator(String path, String... keyValues) {
        destroyFinishedScreens();
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://dispatch.example/operator/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError("operator " + path + ": " + e, e);
        }
    }

    /** The driver's state kept by the stand-in. */
    static JSONObject driver(int userId) throws Exception {
        JSONObject reply = operator("drivers", "user_id", String.valueOf(userId));
        return reply.has("driver") ? reply.getJSONObject("driver") : reply.getJSONArray("drivers").getJSONObject(0);
    }

    /** The frames the driver's app sent with this action, in order. */
    static JSONArray sent(int userId, String action) throws Exception {
        return operator("sent", "user_id", String.valueOf(userId), "action", action).getJSONArray("frames");
    }

    /** Runs the main looper until the condition holds (replies come from worker threads). */
    static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                destroyFinishedScreens();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what + ": " + e, e);
        }
    }

    /** Waits until the stand-in holds a frame with this action from the driver. */
    static JSONObject waitForFrame(final int userId, final String action, final int count) throws Exception {
        waitUntil(action, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sent(userId, action).length() >= count;
            }
        });
        return sent(userId, action).getJSONObject(count - 1).getJSONObject("data");
    }

    /** The device's GPS provider on, with a fix at the given place. */
    static void gpsAt(double latitude, double longitude, float speed) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The message windows SocketService has over the other windows. */
    static List<View> overlays(SocketService socket) {
        List<View> overlays = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(socket.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.buttonWrite) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Signs in through the launcher as a driver does: types the credentials, taps Log in and,
     * when the vehicle list comes, picks the first plate. Returns the sign-in screen.
     */
    static SignInActivity signIn(String username, String password) {
        gpsAt(LATITUDE, LONGITUDE, 0);
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The permissions notice always shows (it asks for the overlay settings action too): close it.
        if (latestDialog() != null) {
            latestDialog().dismiss();
        }
        ((EditText) signIn.findViewById(R.id.textFieldLogin)).setText(username);
        ((EditText) signIn.findViewById(R.id.textFieldPassword)).setText(password);
        ShadowAlertDialog.reset();
        signIn.findViewById(R.id.buttonLogIn).performClick();
        waitUntil("the vehicle list or an answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return latestDialog() != null && latestDialog().isShowing();
            }
        });
        return signIn;
    }

    /** Picks the vehicle at this index in the sign-in list and waits for the next screen. */
    static Intent pickVehicle(SignInActivity signIn, int index) {
        final AlertDialog list = latestDialog();
        shadowOf(list).clickOnItem(index);
        return nextStartedActivity(signIn);
    }

    /** Waits until the activity starts another one and returns its intent. */
    static Intent nextStartedActivity(final Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Waits for the next activity the application starts (from a service, for example). */
    static Intent nextStartedActivity() {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(application).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Creates the activity the intent names, as the platform would. */
    static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
        OPEN_SCREENS.add(screen);
        return screen.get();
    }

    /** Waits until the screen finishes itself; the host then destroys it, as the platform does. */
    static void waitUntilClosed(final Activity screen) {
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        destroyFinishedScreens();
    }

    /** The platform's part after a screen finishes itself: it is paused, stopped and destroyed. */
    private static void destroyFinishedScreens() {
        for (Iterator<ActivityController<? extends Activity>> screens = OPEN_SCREENS.iterator(); screens.hasNext(); ) {
            ActivityController<? extends Activity> screen = screens.next();
            if (screen.get().isFinishing()) {
                screens.remove();
                if (!screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            }
        }
    }

    /**
     * The platform's part after the app asked to start its services: creates and starts each
     * recorded service (both must have been asked for) and hands their real binders to bindService.
     * Waits until the socket's login frame reaches the stand-in.
     */
    static SocketService goOnline(int userId) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        boolean socketAsked = false;
        boolean taximeterAsked = false;
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            socketAsked |= intent.getComponent().getClassName().equals(SocketService.class.getName());
            taximeterAsked |= intent.getComponent().getClassName().equals(TaximeterService.class.getName());
        }
        assertTrue("the app starts SocketService", socketAsked);
        assertTrue("the app starts TaximeterService", taximeterAsked);
        ServiceController<TaximeterService> taximeter = Robolectric.buildService(TaximeterService.class).create().startCommand(0, 1);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, TaximeterService.class),
                new ComponentName(application, TaximeterService.class), taximeter.get().onBind(new Intent()));
        ServiceController<SocketService> socket = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, SocketService.class),
                new ComponentName(application, SocketService.class), socket.get().onBind(new Intent()));
        STARTED_SERVICES.add(taximeter);
        STARTED_SERVICES.add(socket);
        final SocketService service = socket.get();
        waitForFrame(userId, "mobileLogInAck", 1);
        waitUntil("the socket to be alive", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isSocketConnectionAlive();
            }
        });
        assertTrue(service.isSocketConnectionAlive());
        return service;
    }
}
