// Stand-in for Google Maps (com.google.android.gms.maps.model), whose real play-services-maps needs Google
// Play services on the device (absent under Robolectric, so getMapAsync would never answer): a marker icon (the bitmap it was made from).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The icon's bitmap (a stand-in member). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
