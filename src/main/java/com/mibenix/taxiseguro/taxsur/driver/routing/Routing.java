/*
 * Routing request keyed by coordinates: two LatLng points are written raw into a directions URL
 * with the inherited travel mode.
 */
package com.mibenix.taxiseguro.taxsur.driver.routing;

import com.google.android.gms.maps.model.LatLng;

public class Routing extends AbstractRouting<LatLng> 
{
    public Routing(TravelMode mode) {
        super(mode);
    }   

    /**
     * No encoding is needed because doubles print as plain numbers: a start of (4.6, -74.1) yields
     * "origin=4.6,-74.1". Extra points beyond the second are ignored.
     */
    protected String buildUrl(LatLng... points) {
        String url = "http://maps.googleapis.com/maps/api/directions/json?";
        LatLng start, end;
        
        start = points[0];
        end = points[1];

        return url + "origin=" + start.latitude + ',' + start.longitude + "&destination=" +
                end.latitude + ',' + end.longitude + "&sensor=true&mode=" + travelMode.getValue();
    }
    
    @Override
    protected String buildRequestUrl(LatLng[] input) {
        return buildUrl(input);
    }

}
