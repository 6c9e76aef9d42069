/*
 * Tests the item bookkeeping of a bound AudioCacheService: each test binds the service through
 * Host, collects the STATUS_CHANGE, DELETED and ERROR local broadcasts into a list, and checks the
 * item state and broadcasts after each step. The cases cover reading and setting item fields,
 * deleting by intent or by call, dropping the least recently used item past capacity, and merging
 * two AudioCacheMap instances with unique filenames.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.";
    private static final String EXTRA = "com.bramemex.akutenang.happyasmarafullalbum.extra.";
    private static final String KEY = "http://localhost/album/a.wav";

    private final Host host = new Host();
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        service = host.bindCacheService();
        // Every broadcast with one of these three actions is appended here, so the tests can
        // assert both the count and the order.
        broadcasts = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR");
    }

    /** An item as a finished download leaves it: cached, with its file in the cache folder. */
    private File cache(String key) throws Exception {
        // The filename comes from createFilename, so it follows the same uniqueness rule the merge
        // test checks, and the flag marks the item as cached.
        service.currentMap.setFilename(key, service.currentMap.createFilename(key));
        service.setItemFlag(key, true);
        File file = new File(service.getCachePath(key));
        // createNewFile fails if the folder is missing, so the parent folders are made first; the
        // assert then guarantees the file is new and exists for the deletion checks.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void itemStateSetOnTheBoundServiceComesBackAndEachStatusChangeIsBroadcast() {
        // A key never set is not reported by hasItem, yet getItem still returns an item: READY,
        // not cached, with an empty cache path.
        assertFalse(service.hasItem(KEY));
        assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);
        assertFalse(service.getItem(KEY).cached);
        assertEquals("", service.getCachePath(KEY));

        // Setting the flag and a value sends no broadcast, which is why only two broadcasts are
        // counted further down.
        service.setItemFlag(KEY, true);
        service.setItemValue(KEY, 7);
        assertTrue(service.hasItem(KEY));
        assertTrue(service.isCached(KEY));
        assertEquals(7, service.getItem(KEY).value);

        // Three status-setting calls yield two broadcasts, QUEUED and DOWNLOADING, so the repeated
        // DOWNLOADING from setItemStatus adds none; the count is read after Host.idle().
        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        service.setItemValue(KEY, 8, CacheItem.Status.DOWNLOADING);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADING);
        Host.idle();
        assertEquals(8, service.getItem(KEY).value);
        assertEquals(2, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(KEY, broadcasts.get(1).getStringExtra(EXTRA + "FILE"));

        service.currentMap.setFilename(KEY, "a.wav");
        String path = new File(service.getCacheDirectory(), "a.wav").getPath();
        assertEquals(path, service.getCachePath(KEY));
        // The temp path extends the cache path without equalling it, so an unfinished download
        // never takes the final file's name.
        assertTrue(service.getTempPath(KEY).startsWith(path) && !service.getTempPath(KEY).equals(path));
    }

    @Test
    public void deleteRemovesACachedTracksFileByIntentOrCall() throws Exception {
        File first = cache(KEY);
        File second = cache("http://localhost/album/b.wav");
        // The first item is deleted through a DELETE intent and the second by a direct call, and
        // each produces one DELETED broadcast.
        host.start(new Intent("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.action.DELETE")
                .setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", KEY));
        assertTrue(service.delete("http://localhost/album/b.wav"));
        Host.idle();

        assertFalse(first.exists() || second.exists());
        assertFalse(service.isCached(KEY));
        assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);
        assertEquals(2, broadcasts.size());
        assertEquals(BROADCAST + "DELETED", broadcasts.get(0).getAction());
        assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The DELETED broadcast carries both the key (FROM_URI) and the removed file's path
        // (TO_PATH).
        assertEquals(first.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // A second delete of the same key returns false, as does a key the service has never seen.
        assertFalse(service.delete(KEY));
        assertFalse(service.delete("http://localhost/album/unknown.wav"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemIsDroppedAndItsFileDeleted() throws Exception {
        File touched = cache("http://localhost/album/0.wav");
        File eldest = cache("http://localhost/album/1.wav");
        // Items 0 and 1 have files, and items 2 up to capacity minus 1 are uncached, so the map is
        // exactly full.
        for (int i = 2; i < AudioCacheService.defaultCapacity(); i++) {
            service.setItemFlag("http://localhost/album/" + i + ".wav", false);
        }
        // Reading item 0 counts as a use, which leaves item 1 as the least recently used.
        service.getItem("http://localhost/album/0.wav");
        assertTrue(touched.exists() && eldest.exists());

        // One more item exceeds the capacity: item 1 is dropped, its file deleted and one DELETED
        // broadcast sent, while item 0 keeps its file.
        service.setItemFlag("http://localhost/album/new.wav", false);
        Host.idle();
        assertFalse(eldest.exists());
        assertFalse(service.hasItem("http://localhost/album/1.wav"));
        assertTrue(touched.exists());
        assertTrue(service.isCached("http://localhost/album/0.wav"));
        assertEquals(1, broadcasts.size());
        assertEquals(BROADCAST + "DELETED", broadcasts.get(0).getAction());
        assertEquals(eldest.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mergeTakesTheNewerItemsAndFilenamesStayUnique() {
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        older.setValue("http://localhost/x/a.wav", 1);
        older.setValue("http://localhost/x/b.wav", 1);
        AudioCacheMap newer = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        newer.setValue("http://localhost/x/b.wav", 2);
        newer.setValue("http://localhost/x/c.wav", 2);
        // The merge keeps a at 1, takes b's newer value 2 and adds c, so for a shared key the map
        // passed in wins.
        older.merge(newer);
        assertEquals(1, older.get("http://localhost/x/a.wav").value);
        assertEquals(2, older.get("http://localhost/x/b.wav").value);
        assertEquals(2, older.get("http://localhost/x/c.wav").value);

        older.setFilename("http://localhost/x/track.wav", "track.wav");
        // A key keeps the filename it already has, while a different key with the same last path
        // segment gets a numbered name, track-1.wav.
        assertEquals("track.wav", older.createFilename("http://localhost/x/track.wav"));
        assertEquals("track-1.wav", older.createFilename("http://localhost/y/track.wav"));
    }
}
