package com.bramemex.akutenang.happyasmarafullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new audio cache index and registers it with
 * AudioCacheService under that name. MERGE_AND_DELETE, when the request has it, goes back on
 * every broadcast with the request's other extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX =
            "com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null == intent) {
            return;
        }
        final String filename = intent.getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(BROADCAST_PREFIX + result, intent));
    }
}
