// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageActivity (declared in the
// manifest), which no reachable registry serves for androidx. It has no interactive crop window: it lets
// the user pick an image (ACTION_GET_CONTENT) unless CropImage.activity(uri) gave one, centre-crops it to
// the requested aspect ratio (an oval shape gets an oval/circular mask), writes the result to the cache
// dir (PNG for an oval, JPEG for a rectangle) and returns its file Uri for CropImage.getActivityResult.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    private static final String TAG = "CropImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return; // a pick is already under way
        }
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            cropAndFinish(source);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        // Only ACTION_GET_CONTENT is offered here, while the library's pick step opens a chooser
        // that can also include camera apps.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            cropAndFinish(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void cropAndFinish(Uri source) {
        try {
            Uri result = crop(source);
            Intent data = new Intent();
            data.putExtra(CropImage.EXTRA_RESULT_URI, result);
            setResult(RESULT_OK, data);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot crop " + source, e);
            // A failed crop ends with RESULT_CANCELED and no result Uri here, unlike the library,
            // which returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE (204) with the error in its
            // result, so a caller's check for that code never fires.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop(Uri source) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new IOException("no content at " + source);
            }
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }

        Intent intent = getIntent();
        boolean oval = CropImageView.CropShape.OVAL.name().equals(intent.getStringExtra(CropImage.EXTRA_SHAPE));
        boolean fixed = intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);

        // The crop window: the whole image, or its largest centred part with the fixed ratio.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Rect window = new Rect(0, 0, width, height);
        if (fixed) {
            if ((long) width * aspectY > (long) height * aspectX) {
                int w = Math.max(1, Math.round((float) height * aspectX / aspectY));
                int left = (width - w) / 2;
                window.set(left, 0, left + w, height);
            } else {
                int h = Math.max(1, Math.round((float) width * aspectY / aspectX));
                int top = (height - h) / 2;
                window.set(0, top, width, top + h);
            }
        }

        Bitmap cropped = Bitmap.createBitmap(window.width(), window.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Rect whole = new Rect(0, 0, window.width(), window.height());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (oval) {
            canvas.drawOval(new RectF(whole), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(bitmap, window, whole, paint);

        File out = File.createTempFile("cropped", oval ? ".png" : ".jpg", getCacheDir());
        try (OutputStream os = new FileOutputStream(out)) {
            cropped.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
        }
        return Uri.fromFile(out);
    }
}
