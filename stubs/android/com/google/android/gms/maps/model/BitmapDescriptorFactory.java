// Stand-in for Google Maps (com.google.android.gms.maps.model), whose real play-services-maps needs Google
// Play services on the device (absent under Robolectric, so getMapAsync would never answer): makes marker icons.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
