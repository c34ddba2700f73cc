/*
 * Screens built on this activity get permission requests routed through PermisionUtils, which
 * keeps the waiting listener in a static field until the answer arrives here and is passed back to
 * it. Activity results reach the one assigned listener after the superclass has seen them.
 * checkInternetConnection reads the active network once per call and shows a toast through
 * showMessage when none is connected.
 */
package com.talrafen.commontools.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.talrafen.commontools.R;
import com.talrafen.commontools.Utils.Permision.PermisionUtils;

/**
 * The activity every screen stands on: permission requests with a callback, activity results
 * handed to one listener, and short messages.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Only one listener at a time: assigning replaces the previous one, and while it is null
     * results stop at the superclass.
     */
    public OnActivityResultListener onActivityResultListener;

    public void requestPermisions(String[] permissions, PermisionUtils.PermisionGrantListener listener) {
        new PermisionUtils(this).requestPermisions(permissions, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every answer is passed on; PermisionUtils ignores those whose request code is not its
        // own, so requests made elsewhere with other codes pass through untouched.
        PermisionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (onActivityResultListener != null)
            onActivityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    public void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /** Returns whether a network is connected, telling the user when none is. */
    public boolean checkInternetConnection() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so null and "present but
        // not connected" both count as offline.
        boolean connected = info != null && info.isConnected();
        if (!connected)
            showMessage(R.string.no_internet_connection);
        return connected;
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }
}
