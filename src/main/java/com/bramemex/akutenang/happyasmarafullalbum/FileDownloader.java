/*
 * Requests run one at a time on the IntentService worker thread, in arrival order. Each request
 * sends DOWNLOADING first, then PROGRESS after every chunk, then DOWNLOADED, or ERROR with
 * ERROR_MESSAGE. Every broadcast is built by reply, so a receiver can match it to its request by
 * any of the request's extras.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH for AudioCacheService. The file is written at its
 * temporary path and moved to TO_PATH once complete. Every broadcast carries the request's
 * extras, so the service knows which index the download was started for.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX =
            "com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.bramemex.akutenang.happyasmarafullalbum.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A broadcast answering a worker's request, with all of the request's extras. */
    static Intent reply(final String action, final Intent request) {
        // Adding CATEGORY_DEFAULT lets receivers whose filters list that category match. putExtras
        // copies every extra of the request onto the reply.
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null == intent) {
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "DOWNLOADING", intent));
        // Created before the try so the catch can delete a partial file.
        final File temp = new File(AudioCacheMap.tempPathOf(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails the download; a 404 gives the message "HTTP 404
            // Not Found" when the server sends that reason phrase.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Text/HTML; charset=utf-8" becomes text/html, so
            // the list entries must be lower case to match.
            if (null != contentType && null != unacceptable
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[16 * 1024];
                long bytes = 0;
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One broadcast per read of up to 16 KiB, so a 1 MiB file sends at least 64
                    // PROGRESS broadcasts.
                    final Intent progress = reply(BROADCAST_PREFIX + "PROGRESS", intent);
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // The rename runs after both streams are closed, so the completed file appears at
            // TO_PATH in one step.
            if (!temp.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
            broadcastManager.sendBroadcast(reply(BROADCAST_PREFIX + "DOWNLOADED", intent));
        } catch (IOException e) {
            // Removes the partial temporary file on every failure, including a failed rename.
            temp.delete();
            final Intent error = reply(BROADCAST_PREFIX + "ERROR", intent);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (null != connection) {
                // Runs on success and on failure alike.
                connection.disconnect();
            }
        }
    }
}
