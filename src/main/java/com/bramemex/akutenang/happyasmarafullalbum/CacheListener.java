package com.bramemex.akutenang.happyasmarafullalbum;

/**
 * Implemented by whoever keeps an audio cache index. Its member interface is the callback for
 * the status changes of the index's items.
 */
public interface CacheListener {
    interface Listener {
        void onStatusChanged(String from, CacheItem.Status status);
    }
}
