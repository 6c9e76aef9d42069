/*
 * Keeps the per-track download records that the cache service and its workers share. Setters
 * create a record on first use through itemFor, while getters never add one. Status changes reach
 * statusListener only when the status really differs. Records persist through write and read as an
 * int count followed by key, file name, cached flag, status name and value for each item. Files
 * live in a fixed folder on external storage, with a .part sibling for a download still in
 * progress.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: items keyed by the source URI of their track, kept in least recently
 * used order. Past its capacity the least recently used item is dropped and its cached file
 * deleted. The workers read and write it on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Called after the file of an evicted cached item has been deleted, or the delete has failed;
     * success is the File.delete result.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity zero, removeEldestEntry fires on every insert. Any item put here is dropped at
     * once, and its file is deleted if it was cached with a file name.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY =
            "Android/data/com.bramemex.akutenang.happyasmarafullalbum/cache/audio";
    private static final String TEMP_SUFFIX = ".part";

    /**
     * Volatile so a listener set without the lock is seen by worker threads calling setStatus.
     */
    volatile CacheListener.Listener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * The highest item count kept; the insert that takes size above it evicts the eldest item.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The true flag orders iteration by access, least recent first. get and put of an existing
        // key move it to the end, so isCached and getPath also refresh an item, while contains
        // does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert: with capacity 2, a third distinct key makes size 3,
                // so the eldest is evicted and size returns to 2.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Runs inside put, under the caller's lock, so the file delete and the listener
                // call happen while the map is locked.
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** The path of a download in progress, beside the path it gets once complete. */
    static String tempPathOf(final String path) {
        // For /x/a.mp3 this gives /x/a.mp3.part. An empty path stays empty rather than becoming
        // ".part", so an item without a file name has no temporary path.
        return path.length() > 0 ? path + TEMP_SUFFIX : path;
    }

    public synchronized CacheItem get(final String key) {
        final CacheItem item = items.get(key);
        // An unknown key gets a fresh item rather than null, and changes to it never reach the
        // map.
        return null != item ? item : CacheItem.empty();
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return null != item && item.cached;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /** The cache folder plus the item's file name; empty while the item has no file name. */
    public synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        return null != item ? pathOf(item) : "";
    }

    public String getTempPath(final String key) {
        return tempPathOf(getPath(key));
    }

    /** A file name made from the URI's last segment that no other item uses. */
    public synchronized String createFilename(final String from) {
        String name = null != from ? Uri.parse(from).getLastPathSegment() : null;
        if (null == name || name.length() == 0) {
            name = "audio";
        }
        // Requiring dot > 0 means a name such as .mp3 counts as a base with no extension.
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        // Counts up until the name is free: if song.mp3 and song-1.mp3 belong to other keys, the
        // result is song-2.mp3. The item under from itself is ignored, so its own name comes back
        // unchanged.
        for (int i = 1; isUsedByOther(from, filename); i++) {
            filename = base + "-" + i + extension;
        }
        return filename;
    }

    /**
     * Each setter creates the item when it is absent, and that insert can evict the eldest item.
     */
    public synchronized void setFilename(final String key, final String filename) {
        itemFor(key).filename = filename;
    }

    public synchronized void setCached(final String key, final boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setValue(final String key, final int value) {
        itemFor(key).value = value;
    }

    /**
     * The value is written before the status, so a status listener already sees the new value.
     */
    public synchronized void setValue(final String key, final int value,
                                      final CacheItem.Status status) {
        setValue(key, value);
        setStatus(key, status);
    }

    public synchronized void setStatus(final String key, final CacheItem.Status status) {
        final CacheItem item = itemFor(key);
        // Setting the same status again sends no callback; the listener runs while this map's lock
        // is held.
        if (item.status != status) {
            item.status = status;
            if (null != statusListener) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /** Takes the other map's items over this map's under the same key. */
    public void merge(final AudioCacheMap other) {
        // The other map's items are copied under its lock and added under this lock, one lock at a
        // time. The CacheItem objects end up shared by both maps. putAll can evict this map's
        // eldest items and delete their files.
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    public synchronized void write(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // Each string goes through writeUTF, which accepts at most 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.value);
        }
        // Flushes the buffer but leaves the stream open; the caller closes it.
        out.flush();
    }

    /** Adds the items that write put on the stream; an unknown status fails as an IOException. */
    public synchronized void read(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A count of zero or less reads nothing. Items are added to those already present, and a
        // key already present is replaced. A truncated stream ends in EOFException, and the items
        // read before it stay in the map.
        for (int count = in.readInt(); count > 0; count--) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.value = in.readInt();
            items.put(key, item);
        }
    }

    /**
     * A new item starts with an empty file name, not cached, status READY and value 0.
     */
    private CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(final CacheItem item) {
        // A fresh item's file name is empty, so it has no path.
        if (item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    private boolean isUsedByOther(final String key, final String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (filename.equals(entry.getValue().filename) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void evicted(final String key, final CacheItem item) {
        // Only a cached item with a file name has a file to delete, and only then is the listener
        // told.
        if (item.cached && item.filename.length() > 0) {
            final String path = pathOf(item);
            final boolean success = new File(path).delete();
            if (null != deleteListener) {
                deleteListener.onDeleted(key, path, success);
            }
        }
    }
}
