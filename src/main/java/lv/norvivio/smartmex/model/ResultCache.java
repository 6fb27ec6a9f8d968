/*
 * Typed view over CacheStore, which must be initialised first; the cast in get is unchecked, so a
 * wrong type fails only where the value is used.
 */
package lv.norvivio.smartmex.model;

import helpers.CacheStore;

/**
 * Typed access to the results kept in CacheStore.
 */
public class ResultCache<T> {
    @SuppressWarnings("unchecked")
    public T get(String key) {
        return (T) CacheStore.getInstance().get(key);
    }

    public void put(String key, T value) {
        CacheStore.getInstance().put(key, value);
    }
}
