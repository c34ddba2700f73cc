// Stand-in for Google Maps (com.google.android.gms.maps.model), whose real play-services-maps needs Google
// Play services on the device (absent under Robolectric, so getMapAsync would never answer): the map corners on screen: far = top, near = bottom.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}
