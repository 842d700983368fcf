package com.mibenix.taxiseguro.taxsur.driver.routing;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Google Directions JSON reply (routes[0].legs[0]) into a Route. Each step gives a Segment
 * (its start point, its length in meters, the distance covered up to its end in kilometers and
 * its instruction as plain text) and the points of its encoded polyline.
 */
public class GoogleParser implements Parser
{
    private final String response;

    public GoogleParser(String response) {
        this.response = response;
    }

    /**
     * Returns null when the reply is not JSON, its status is not "OK" or it holds no route.
     */
    @Override
    public Route parse() {
        try {
            JSONObject json = new JSONObject(response);
            if (!"OK".equals(json.optString("status"))) {
                return null;
            }
            JSONArray routes = json.getJSONArray("routes");
            if (routes.length() == 0) {
                return null;
            }
            JSONObject leg = routes.getJSONObject(0).getJSONArray("legs").getJSONObject(0);

            Route route = new Route();
            route.setDistanceText(leg.getJSONObject("distance").getString("text"));
            route.setDurationText(leg.getJSONObject("duration").getString("text"));

            JSONArray steps = leg.getJSONArray("steps");
            int distance = 0;
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                JSONObject start = step.getJSONObject("start_location");
                int length = step.getJSONObject("distance").getInt("value");
                distance += length;

                Segment segment = new Segment();
                segment.setPoint(new LatLng(start.getDouble("lat"), start.getDouble("lng")));
                segment.setLength(length);
                segment.setDistance(distance / 1000.0);
                segment.setInstruction(step.optString("html_instructions").replaceAll("<[^>]*>", ""));
                route.addSegment(segment);

                route.addPoints(decodePolyline(step.getJSONObject("polyline").getString("points")));
            }
            return route;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes Google's encoded polyline format: each coordinate is the difference from the one
     * before, in 1e-5 degrees, written as 5-bit chunks offset by 63.
     */
    private List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
