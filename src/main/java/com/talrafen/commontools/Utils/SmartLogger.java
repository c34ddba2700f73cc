package com.talrafen.commontools.Utils;

import android.util.Log;

/** Debug logging tagged with the calling class and method. */
public class SmartLogger {

    public static void logDebug(String message) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName();
        Log.d(className.substring(className.lastIndexOf('.') + 1), caller.getMethodName() + ": " + message);
    }
}
