// Stand-in for Google Maps (com.google.android.gms.maps), whose real play-services-maps needs Google Play
// services on the device (absent under Robolectric, so getMapAsync would never answer): a camera move: to a new target (zoom kept)
// or to a whole camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final CameraPosition position;

    CameraUpdate(LatLng target, CameraPosition position) {
        this.target = target;
        this.position = position;
    }

    /** Where the camera goes from current. */
    CameraPosition applyTo(CameraPosition current) {
        return position != null ? position : new CameraPosition(target, current.zoom);
    }
}
