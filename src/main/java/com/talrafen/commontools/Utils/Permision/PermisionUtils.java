/*
 * Requests runtime permissions, asking only for those not yet granted, and reports one answer for
 * the whole set. The listener waits in a static field between the request and the activity's
 * result callback. So one request can be pending at a time: a second request with missing
 * permissions before the first is answered replaces the first listener.
 */
package com.talrafen.commontools.Utils.Permision;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and tells the listener whether all of them were granted. The
 * answer comes back through the activity's onRequestPermissionsResult, which hands it to
 * {@link #onRequestPermissionsResult}.
 */
public class PermisionUtils {

    public static final int REQUEST_CODE = 4321;

    /**
     * Static, so the answer, which reaches a static method from whichever activity instance
     * receives it, still finds the listener.
     */
    private static PermisionGrantListener pendingListener;

    private final Activity activity;

    public PermisionUtils(Activity activity) {
        this.activity = activity;
    }

    public void requestPermisions(String[] permissions, PermisionGrantListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty()) {
            // With nothing missing, no dialog is shown and the listener hears "granted" before
            // requestPermisions returns.
            listener.onPermisionGranted();
            return;
        }
        pendingListener = listener;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingListener == null)
            return;
        PermisionGrantListener listener = pendingListener;
        // Cleared before the listener runs, so a listener that starts a new request keeps its new
        // pending listener, and a second result with this code is ignored.
        pendingListener = null;
        // For example, grantResults {GRANTED, DENIED} reaches the DENIED entry and reports denied;
        // the listener hears exactly one of the two callbacks.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onPermisionDenied();
                return;
            }
        listener.onPermisionGranted();
    }

    public interface PermisionGrantListener {
        void onPermisionGranted();

        void onPermisionDenied();
    }
}
