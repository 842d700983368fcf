/*
 * Routing request keyed by place names: buildRequestUrl forwards the two strings to buildUrl.
 * buildUrl URL-encodes them as origin and destination and appends the travel mode from the
 * inherited travelMode field.
 */
package com.mibenix.taxiseguro.taxsur.driver.routing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PlaceRouting extends AbstractRouting<String> 
{

    public PlaceRouting(TravelMode mode) {
        super(mode);
    }

    /**
     * Only places[0] and places[1] are used; fewer than two throws ArrayIndexOutOfBoundsException.
     * Encoding turns spaces into "+", so "Calle 5" becomes "Calle+5". It returns null if UTF-8
     * encoding fails.
     */
    protected String buildUrl(String... places) {
        String url = "http://maps.googleapis.com/maps/api/directions/json?";
        String origin, destination;

        try {
            origin = URLEncoder.encode(places[0], "utf-8");
            destination = URLEncoder.encode(places[1], "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }

        url += "origin=" + origin + "&destination=" + destination + "&sensor=true&mode=" + travelMode.getValue();

        return url;
    }

    @Override
    protected String buildRequestUrl(String[] input) {
        return buildUrl(input);
    }   
}
