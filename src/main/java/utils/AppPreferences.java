/*
 * Reads the app's mode string from the preferences file named by Settings.PREFERENCES.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import helpers.Settings;

/**
 * The app's mode, in the same preferences file as helpers.Settings.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        // Uses the application context, so no activity passed in is kept.
        preferences = context.getApplicationContext().getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        // Builds a new wrapper on every call; nothing is cached.
        return new AppPreferences(context);
    }

    public String getMode() {
        // Returns null when no mode has been stored.
        return preferences.getString("flutter.MODE", null);
    }
}
