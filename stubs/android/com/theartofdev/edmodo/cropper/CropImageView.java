// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView, which no reachable
// registry serves for androidx: only the two option enums that the app passes to CropImage.activity().
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** Whether crop guidelines are drawn. This stand-in shows no crop window, so the value is only kept. */
    public enum Guidelines {
        ON
    }

    /** The shape of the cropped image: the full rectangle, or an oval (a circle when the ratio is 1:1). */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
