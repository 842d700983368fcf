package com.mibenix.taxiseguro.taxsur.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mibenix.taxiseguro.taxsur.driver.library.Controller;
import com.mibenix.taxiseguro.taxsur.driver.service.SocketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() {
        Host.startDispatch();
    }

    @Test
    public void wrongPasswordGetsItsMessage() {
        Host.signIn("lgomez", "wrong-password");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.signin_alertdialog_response_error_wrong_password),
                org.robolectric.Shadows.shadowOf(Host.latestDialog()).getMessage().toString());
    }

    @Test
    public void driverPicksAVehicleAndGoesOnline() throws Exception {
        SignInActivity signIn = Host.signIn("acastro", "taxi7890");
        Intent next = Host.pickVehicle(signIn, 0);
        SocketService socket = Host.goOnline(5);
        DashboardActivity dashboard = Host.open(next, DashboardActivity.class);
        assertTrue(new Controller(dashboard).isLoggedIn());
        assertTrue(Host.driver(5).getBoolean("socketLoggedIn"));
    }
}
