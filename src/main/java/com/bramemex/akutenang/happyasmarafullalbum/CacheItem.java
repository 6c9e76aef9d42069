package com.bramemex.akutenang.happyasmarafullalbum;

/**
 * One track in the audio cache index: the name of its file in the cache folder, whether that
 * file is complete, its download status and a value the caller may use freely.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filename = "";
    public boolean cached;
    public Status status = Status.READY;
    public int value;

    /** The item for a key that the index does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
