/*
 * Callback interface for routing outcomes: a start notice, a success carrying PolylineOptions and
 * Route, or failure.
 */
package com.mibenix.taxiseguro.taxsur.driver.routing;

import com.google.android.gms.maps.model.PolylineOptions;

public interface RoutingListener
{
    void onRoutingStart();

    void onRoutingSuccess(PolylineOptions po, Route route);

    void onRoutingFailure();

}
