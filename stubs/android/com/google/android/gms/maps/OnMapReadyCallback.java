// Stand-in for Google Maps (com.google.android.gms.maps), whose real play-services-maps needs Google Play
// services on the device (absent under Robolectric, so getMapAsync would never answer): told the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
