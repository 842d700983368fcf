/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which is not served here. Written from
 * the calls the app makes; it draws nothing and only keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: centre on target at the given zoom level.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
