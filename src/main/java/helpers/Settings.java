/*
 * Reads and clears login state kept in shared preferences. Each getInstance call opens a fresh
 * wrapper over the same file, so nothing is cached here; a user counts as logged in exactly when a
 * non-empty ticket is stored.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The login state that the app's login screen stores in the shared preferences file
 * "FlutterSharedPreferences", each key with the "flutter." prefix.
 */
public class Settings {
    public static final String PREFERENCES = "FlutterSharedPreferences";
    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static Settings getInstance(Context context) {
        return new Settings(context);
    }

    /**
     * The login ticket.
     */
    public String getUuid() {
        return preferences.getString("flutter.UUID", "");
    }

    public int getUserId() {
        // Stored as a long and narrowed to int; -1 when absent.
        return (int) preferences.getLong("flutter.USER_ID", -1);
    }

    public boolean isLoggedIn() {
        return !getUuid().isEmpty();
    }

    public boolean shouldLoadContact(int cid) {
        // A cid of -1, which is getUserId's default when no id is stored, is refused even when
        // logged in.
        return isLoggedIn() && cid != -1;
    }

    /**
     * The history, stored as a JSON array of strings; null when there is none.
     */
    public List<String> getHistory() {
        String json = preferences.getString("flutter.HISTORY", null);
        // null both when the key is absent and when its text is not a JSON array of strings; "[]"
        // gives an empty list.
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            List<String> history = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
            return history;
        } catch (JSONException e) {
            return null;
        }
    }

    public void remove(String key) {
        // apply writes to disk asynchronously, but readers of the preferences see the change at
        // once.
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
