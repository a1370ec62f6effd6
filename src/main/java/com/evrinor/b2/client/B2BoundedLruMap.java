/*
 * Keeps at most maxEntries mappings and evicts the least recently used one. The true flag sets
 * access order, which moves each read or written key to the end.
 */
package com.evrinor.b2.client;

import java.util.LinkedHashMap;
import java.util.Map;

class B2BoundedLruMap<K, V> extends LinkedHashMap<K, V> {

    private int maxEntries = 20;

    private B2BoundedLruMap() {
        super(16, 0.75f, true);
    }

    static <K, V> B2BoundedLruMap<K, V> withMax(int maxEntries) {
        B2BoundedLruMap<K, V> result = new B2BoundedLruMap<>();
        result.setMaxEntries(maxEntries);
        return result;
    }

    private void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after every insert. For example, with withMax(2), putting a and b, reading a,
        // then putting c evicts b.
        return size() > maxEntries;
    }
}
