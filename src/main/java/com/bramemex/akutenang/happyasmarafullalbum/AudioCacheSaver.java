/*
 * Runs as a foreground worker. It looks up the map that the cache service registered under the
 * requested name and writes it with AudioCacheMap.write into the app's private storage. It then
 * broadcasts SAVED or ERROR together with the request's extras.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache index that AudioCacheService registered under FILENAME to the app's
 * private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX =
            "com.bramemex.akutenang.happyasmarafullalbum.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Takes a worker started with startForegroundService to the foreground. */
    static void goForeground(final Service service) {
        // On Android 8 and later the system expects startForeground soon after
        // startForegroundService. The notification is posted to channel audio_cache.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static void save(final Context context, final String filename, final AudioCacheMap map)
            throws IOException {
        // MODE_PRIVATE replaces any earlier file. try-with-resources closes the stream, which
        // write itself only flushes.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so it runs once per service instance, before the first intent is
        // handled.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null == intent) {
            return;
        }
        final String filename = intent.getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR covers both a name with no registered map and a write that failed.
        String result = "ERROR";
        if (null != map) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(BROADCAST_PREFIX + result, intent));
    }
}
