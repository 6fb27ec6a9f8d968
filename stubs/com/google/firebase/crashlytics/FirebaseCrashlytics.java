/*
 * Stand-in for the crash reporting SDK, which is not served here: it only writes what the app
 * reports to android.util.Log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id: " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    /**
     * This only logs the throwable, whereas the real SDK records it as a non-fatal report for
     * upload.
     */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded", throwable);
    }
}
