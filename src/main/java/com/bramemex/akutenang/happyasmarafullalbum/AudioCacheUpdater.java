/*
 * Handles only SET_DOWNLOADED requests. It finds the index named by AUDIO_CACHE_FILENAME, marks
 * KEY as cached and DOWNLOADED with the file name taken from PATH, and writes the whole index back
 * to its file. It then broadcasts SAVED or ERROR with the request's extras, running in the
 * foreground through AudioCacheSaver.goForeground.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the audio cache index it was started for, when that index is
 * no longer AudioCacheService's current one: the registered map, else the index's file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX =
            "com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.bramemex.akutenang.happyasmarafullalbum.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null == intent || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place. Otherwise the file is read into a new map,
            // which is saved but not registered.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (null == map) {
                map = AudioCacheLoader.load(this, filename);
            }
            // Only the last path segment is stored; getPath joins it to the cache folder again.
            map.setFilename(key, new File(intent.getStringExtra(EXTRA_PREFIX + "PATH")).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(BROADCAST_PREFIX + result, intent));
    }
}
