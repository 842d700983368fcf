package com.mibenix.taxiseguro.taxsur.driver.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllerSessionTest {

    private static final String LOGIN = "{\"code\":1,\"data\":{\"driver\":{\"id\":7,\"name\":\"Ana\",\"lastname\":\"Ruiz\"},"
            + "\"vehicle\":{\"id\":70,\"plate\":\"ABC123\",\"availabilityCode\":1},\"configuration\":{},\"taximeter\":{}}}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFlagIsStoredWhenItIsSet() {
        Controller controller = new Controller(context);
        controller.setJsonStringLogInResponse(LOGIN);
        controller.setHasATaxiService(true);
        assertTrue(new Controller(context).hasATaxiService());

        controller.setVehicleStateCode(2);

        Controller reread = new Controller(context);
        assertTrue(reread.hasATaxiService());
        assertEquals(2, reread.getVehicleStateCode());
        assertEquals(7, reread.getUserId());
    }

    @Test
    public void theLogInDateIsReadWhereItIsStamped() {
        Controller controller = new Controller(context);
        controller.setJsonStringLogInResponse(LOGIN);
        controller.setLogInDate();

        String stamped = new Controller(context).getLogInDateString();
        assertFalse(stamped.isEmpty());
        assertEquals(Utils.string2Date(stamped), controller.getLogInDate());
    }

    @Test
    public void namesFollowTheStoredDocuments() {
        Controller controller = new Controller(context);
        controller.setJsonStringLogInResponse(LOGIN);
        assertEquals("Ana Ruiz", controller.getDriverFullName());

        controller.setJsonStringTaxiServiceResponse("{\"data\":{\"passenger\":{\"name\":\"Luis\",\"lastname\":\"Mora\"}}}");
        assertEquals("Luis Mora", controller.getServiceClientFullName());

        Controller signedIn = new Controller(context);
        controller.logoutDriver();
        assertEquals("", signedIn.getDriverLastame());
    }

    @Test
    public void logoutClearsTheSession() {
        Controller controller = new Controller(context);
        controller.setJsonStringLogInResponse(LOGIN);
        assertTrue(new Controller(context).isLoggedIn());

        controller.logoutDriver();

        assertFalse(new Controller(context).isLoggedIn());
        assertEquals(0, new Controller(context).getUserId());
    }
}
