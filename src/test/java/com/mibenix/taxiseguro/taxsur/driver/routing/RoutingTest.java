package com.mibenix.taxiseguro.taxsur.driver.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private final List<String> events = new ArrayList<>();
    private PolylineOptions polyline;
    private Route route;

    @Test
    public void aDirectionsReplyBecomesARouteAndAPolyline() throws Exception {
        DispatchServer.startIfNotRunning();
        LatLng origin = new LatLng(4.6097, -74.0817);
        LatLng destination = new LatLng(4.6486, -74.1021);
        Routing routing = new Routing(AbstractRouting.TravelMode.DRIVING);
        routing.registerListener(new RoutingListener() {
            @Override
            public void onRoutingStart() {
                events.add("start");
            }

            @Override
            public void onRoutingSuccess(PolylineOptions po, Route r) {
                events.add("success");
                polyline = po;
                route = r;
            }

            @Override
            public void onRoutingFailure() {
                events.add("failure");
            }
        });

        routing.execute(origin, destination);
        for (int i = 0; i < 400 && events.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertEquals("[start, success]", events.toString());
        assertNotNull(route.getDistanceText());
        assertNotNull(route.getDurationText());
        List<LatLng> points = polyline.getPoints();
        assertTrue(points.size() >= 2);
        assertEquals(origin.latitude, points.get(0).latitude, 1e-4);
        assertEquals(destination.longitude, points.get(points.size() - 1).longitude, 1e-4);
        assertEquals(route.getPoints().size(), points.size());
    }
}
