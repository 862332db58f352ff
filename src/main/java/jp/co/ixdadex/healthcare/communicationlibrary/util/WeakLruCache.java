/*
 * Caches values so that the 20 most recently used stay strongly held, while older ones stay
 * reachable as long as something else still references them. put stores each value in a weak map
 * and in an LruCache. get reads the weak map and re-inserts each hit into the LruCache, which
 * refreshes its recency. The lock is static, so every instance shares one monitor.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class WeakLruCache<K, V> {

    private static final String logTag = "k";
    private static final Object lock = new Object();

    private HashMap<K, WeakReference<V>> weakValues = null;
    private LruCache<K, V> strongCache = null;

    public WeakLruCache() {
        weakValues = new HashMap<K, WeakReference<V>>(20);
        strongCache = new LruCache<K, V>(20);
    }

    public final V get(K key) {
        // key is null
        if (key == null) {
            return null;
        }

        V value = null;
        synchronized (lock) {
            // A value evicted from the LRU but still referenced elsewhere is found here and
            // promoted again; once it has been collected, get returns null.
            if (weakValues.get(key) != null) {
                WeakReference<V> wValue = weakValues.get(key);
                if (wValue != null) {
                    value = wValue.get();
                    if (value != null) {
                        strongCache.put(key, value);
                    }
                }
            }

            return value;
        }
    }

    public final void put(K key, V value) {
        if (key == null) {
            return;
        }

        // weakReference
        synchronized (lock) {
            // Drop entries whose values have been collected.
            for (Iterator<WeakReference<V>> it = weakValues.values().iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            // Putting an existing key replaces its weak reference, and the LruCache put moves that
            // key to the most-recent position.
            weakValues.put(key, new WeakReference<V>(value));
            // strongReference
            strongCache.put(key, value);
        }
    }
}
