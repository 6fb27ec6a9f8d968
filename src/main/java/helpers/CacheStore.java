/*
 * Shared in-memory map of cached results; init creates the single instance once, and getInstance
 * returns null until it has run.
 */
package helpers;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide store of cached call results, by key.
 */
public class CacheStore {
    private static CacheStore instance;

    /**
     * ConcurrentHashMap allows access from several threads but rejects null keys and values, so
     * put with a null throws.
     */
    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    private CacheStore() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CacheStore();
        }
    }

    public static CacheStore getInstance() {
        return instance;
    }

    public Object get(String key) {
        return entries.get(key);
    }

    public void put(String key, Object value) {
        entries.put(key, value);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
