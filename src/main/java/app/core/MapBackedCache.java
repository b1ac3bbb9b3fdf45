/*
 * Cache whose entries live in a public HashMap that getEntry reads. put never replaces: an
 * existing key returns its current value and keeps it, while a new key is stored through
 * createEntry and returns null. remove runs the inherited remove first and then drops the key from
 * the map.
 */
package app.core;

import java.util.HashMap;

public final class MapBackedCache<K, V> extends AbstractCache<K, V> {
    public HashMap<K, CacheEntry<K, V>> entries = new HashMap<>();

    @Override
    protected final CacheEntry<K, V> getEntry(K key) {
        return this.entries.get(key);
    }

    @Override
    public final V put(K key, V value) {
        CacheEntry<K, V> entry = this.entries.get(key);
        if (entry != null) {
            return entry.value;
        }
        this.entries.put(key, createEntry(key, value));
        return null;
    }

    @Override
    public final V remove(K key) {
        V value = super.remove(key);
        this.entries.remove(key);
        return value;
    }
}
