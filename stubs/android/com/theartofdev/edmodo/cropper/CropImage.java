// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImage, which no reachable
// registry serves for androidx: the activity() builder with the options the app sets, start(...),
// the request code and getActivityResult(...). CropImageActivity does the picking and cropping.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {

    /** The request code under which the crop result comes back to onActivityResult. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    // Intent extras between the builder, CropImageActivity and getActivityResult.
    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_SHAPE = "com.theartofdev.edmodo.cropper.SHAPE";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";

    private CropImage() {
    }

    /** A crop that first lets the user pick an image. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    /** A crop of the given image (no picking), or one that lets the user pick when uri is null. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result carried by the data of a CROP_IMAGE_ACTIVITY_REQUEST_CODE result; null for null data. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getParcelableExtra(EXTRA_RESULT_URI));
    }

    /** Options of one crop, then start(...) to open CropImageActivity. */
    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON;
        private CropImageView.CropShape shape = CropImageView.CropShape.RECTANGLE;
        private boolean fixAspectRatio;
        private int aspectX = 1;
        private int aspectY = 1;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.shape = cropShape;
            return this;
        }

        /** With a fixed ratio the image is centre-cropped to it (1:1 unless setAspectRatio says otherwise). */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /** Sets the ratio (width:height) and fixes it. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("aspect ratio parts must be positive: " + aspectRatioX + ":" + aspectRatioY);
            }
            this.aspectX = aspectRatioX;
            this.aspectY = aspectRatioY;
            this.fixAspectRatio = true;
            return this;
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            if (source != null) {
                intent.putExtra(EXTRA_SOURCE, source);
            }
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            intent.putExtra(EXTRA_SHAPE, shape.name());
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            return intent;
        }

        /** The result goes to activity.onActivityResult. */
        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /** The result goes to fragment.onActivityResult. */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** What a crop returned. */
    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The file Uri of the cropped image (in the app's cache dir), or null if the crop failed. */
        public Uri getUri() {
            return uri;
        }
    }
}
