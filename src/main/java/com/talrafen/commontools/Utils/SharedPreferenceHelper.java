package com.talrafen.commontools.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the app's preference helpers: opens the application's default preferences file
 * (package name + "_preferences") and keeps an editor on it.
 */
public class SharedPreferenceHelper {

    protected Context context;

    protected SharedPreferences sharedPreferences;

    protected SharedPreferences.Editor editor;

    public SharedPreferenceHelper(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }
}
