/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which is not served here. Written from
 * the calls the app makes; it draws nothing and only keeps what it is given.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
