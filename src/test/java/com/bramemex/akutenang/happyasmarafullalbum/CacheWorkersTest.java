/*
 * Runs the cache service's download, save and load workers end to end against a small HTTP server
 * on the loopback address, with broadcasts collected into one list. events(key) reduces that list
 * to the actions and statuses about one item, or about no item when called with an empty string,
 * and each test compares that sequence with the expected one. The cases cover a successful
 * download with its notification and autoplay broadcast, HTML or 404 answers, an index saved and
 * read back by a new service, a missing index, merging and deleting an older index, and a download
 * that finishes after the service has switched to another index.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    private static final String PACKAGE = "com.bramemex.akutenang.happyasmarafullalbum.";
    private static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
    private static final String EXTRA = PACKAGE + "extra.";

    private final Host host = new Host();
    /**
     * 40,000 bytes is large enough for the download progress to be checked against its length, and
     * the setup fills it with a varying pattern so that readAllBytes detects a truncated or
     * shuffled copy.
     */
    private final byte[] audio = new byte[40000];
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url() reads it back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Paths ending in .html get a small HTML page typed text/html, and all other paths get the
        // audio bytes typed audio/wav; a path containing missing gets status 404 but still has a
        // body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes("UTF-8") : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        service = host.bindCacheService();
        broadcasts = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", PACKAGE + "AudioCacheUpdater.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/album/" + name;
    }

    /**
     * The broadcasts about the given item or about no item in particular: their actions, and for
     * STATUS_CHANGE the item's new status.
     */
    private List<String> events(String key) {
        List<String> events = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Only the last dot-separated segment is kept, so a full action name ending in
            // broadcast.DOWNLOADED becomes DOWNLOADED.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String item = intent.hasExtra(EXTRA + "KEY") ? intent.getStringExtra(EXTRA + "KEY")
                    : intent.getStringExtra(EXTRA + "FROM_URI");
            // Status changes name their item in the FILE extra and are recorded as the new status;
            // the other actions name it in KEY or FROM_URI and are recorded as the action.
            if (action.equals("STATUS_CHANGE")) {
                if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    events.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            } else if (item == null || item.equals(key)) {
                events.add(action);
            }
        }
        return events;
    }

    private Intent cacheIntent(String action, String filename) {
        return new Intent(PACKAGE + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void downloadFetchesTracksIntoTheCacheShowingProgressAndSendsAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // one.wav is queued through requestDownload with an autoplay PendingIntent, and two.wav
        // through a DOWNLOAD intent.
        assertTrue(service.requestDownload(url("one.wav"), false, true, autoplay));
        host.start(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("two.wav")));

        // Running the next started service downloads one.wav, after which the notification shows
        // progress equal to the full 40,000 bytes and the file name as its text.
        host.start(shadowOf(host.app).getNextStartedService());
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        assertEquals(audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("one.wav", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.runStartedServices();

        // DOWNLOADED appears twice, once as the item's new status and once as the DOWNLOADED
        // action.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events(url("one.wav")));
        // The last broadcast belongs to two.wav, and its TO_PATH is that item's cache path.
        assertEquals(service.getCachePath(url("two.wav")),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
        for (String name : new String[] {"one.wav", "two.wav"}) {
            assertTrue(service.isCached(url(name)));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(name)).status);
            assertArrayEquals(audio, Files.readAllBytes(new File(service.getCachePath(url(name))).toPath()));
        }
        // The autoplay PendingIntent from requestDownload has fired its play broadcast.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        // Downloading an item already cached starts no service: the item goes back to READY,
        // ALREADY_IN_CACHE is broadcast and the foreground state is stopped.
        assertTrue(service.download(url("one.wav")));
        Host.idle();
        assertEquals(List.of("READY", "ALREADY_IN_CACHE"), events(url("one.wav")));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAFailedFetchIsAnErrorAndLeavesNoFile() throws Exception {
        for (String name : new String[] {"page.html", "missing.wav"}) {
            broadcasts.clear();
            service.download(url(name));
            host.runStartedServices();
            // An HTML answer is handled like a 404: both end in ERROR as a status and as an
            // action, and leave neither a cache file nor a temp file.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR", "ERROR"), events(url(name)));
            assertFalse(service.isCached(url(name)));
            assertFalse(new File(service.getCachePath(url(name))).exists());
            assertFalse(new File(service.getTempPath(url(name))).exists());
        }
    }

    @Test
    public void aSavedIndexComesBackInAFreshService() throws Exception {
        service.setItemFlag(url("one.wav"), true);
        service.setItemValue(url("one.wav"), 5);
        // SAVE_CACHE writes the current index under saved-index and broadcasts SAVED.
        host.start(cacheIntent("SAVE_CACHE", "saved-index"));
        host.runStartedServices();
        assertEquals(List.of("SAVED"), events(url("one.wav")));

        // A new service in a new process: the index is only in its file.
        AudioCacheService.putCacheMap("saved-index", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchToFile("saved-index", true);
        host.runStartedServices();
        // The earlier SAVED is still in the list, so the new service adds only LOADED, and the
        // item's flag and its value 5 come back from the file.
        assertEquals(List.of("SAVED", "LOADED"), events(url("one.wav")));
        assertTrue(fresh.isCached(url("one.wav")));
        assertEquals(5, fresh.getItem(url("one.wav")).value);
    }

    @Test
    public void aMissingIndexIsAnErrorOrWhenMergingIsMarkedNotFound() throws Exception {
        host.start(cacheIntent("LOAD_CACHE", "no-index"));
        host.runStartedServices();
        // Loading an index file that does not exist sends a single ERROR that names no item.
        assertEquals(List.of("ERROR"), events(""));

        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "no-old-index")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_no-old-index", false));
    }

    @Test
    public void anOlderIndexIsMergedUnderTheNewerOneAndDeleted() throws Exception {
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        older.setCached(url("one.wav"), true);
        older.setValue(url("two.wav"), 1);
        AudioCacheSaver.save(host.app, "older-index", older);
        // The older index holds value 1 for two.wav and the running service holds 2, so the merge
        // shows which side wins.
        service.setItemValue(url("two.wav"), 2);

        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "older-index")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // After the merge one.wav is cached from the older index, two.wav keeps the service's
        // value 2 and the older index file is gone.
        assertEquals(List.of("LOADED"), events(""));
        assertTrue(service.isCached(url("one.wav")));
        assertEquals(2, service.getItem(url("two.wav")).value);
        assertFalse(host.app.getFileStreamPath("older-index").exists());
    }

    @Test
    public void aDownloadFinishedForAnIndexTheServiceLeftIsRecordedInThatIndex() throws Exception {
        service.switchToFile("first-index", true);
        host.runStartedServices();
        service.download(url("one.wav"));
        // The download intent is taken while first-index is current and is run only after the
        // switch to second-index.
        Intent download = shadowOf(host.app).getNextStartedService();
        service.switchToFile("second-index", true);
        host.runStartedServices();

        broadcasts.clear();
        host.start(download);
        host.runStartedServices();
        // The updater's SAVED, then the index the service uses now is saved too.
        assertEquals(List.of("DOWNLOADED", "SAVED", "DOWNLOADED", "SAVED"), events(url("one.wav")));
        // The current index, second-index, does not mark the item as cached; first-index, the
        // index the download was queued under, records it with the intent's TO_PATH, and that file
        // exists.
        assertFalse(service.isCached(url("one.wav")));
        AudioCacheMap first = AudioCacheLoader.load(host.app, "first-index");
        assertTrue(first.isCached(url("one.wav")));
        assertEquals(download.getStringExtra(EXTRA + "TO_PATH"), first.getPath(url("one.wav")));
        assertTrue(new File(first.getPath(url("one.wav"))).exists());
    }
}
