/*
 * Keeps a map from remote audio URIs to locally cached files and drives helper services that
 * download files and load, save or update that map. It relays their local broadcasts back out as
 * cache-level broadcasts. Work arrives either as onStartCommand actions or as direct calls on the
 * instance returned by onBind. A download runs from requestDownload, which marks the item QUEUED,
 * starts FileDownloader and enters the foreground, to FileDownloaderReceiver, which moves the item
 * to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. currentMap and currentFilename name the active
 * cache, and the static cacheMaps registry holds maps by cache filename for startSaver,
 * switchToFile and mergeCache. savingFile, loadingFile, pendingFilename, the
 * lastChangeTime/lastSaveTime pair and the downloading set with activeDownloads control when
 * loads, saves and foreground exit happen.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Name of the SharedPreferences file that markNotFound writes to.
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Prefix joined with a cache filename to form the preference key markNotFound sets to true;
     * for a cache named "old.cache" the key is PREF_NOT_FOUND + "old.cache".
     */
    private static final String PREF_NOT_FOUND = "notfound_";
    /**
     * Marker for "no file". It is assigned to currentFilename, savingFile, loadingFile and
     * pendingFilename when nothing is active, returned by the path getters when there is no map,
     * and sent as the FILE extra of generic errors.
     */
    private static final String NO_CACHED = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file that backs currentMap. SAVE_CACHE and LOAD_CACHE fall back to it when no filename
     * is given, and it is stamped on download requests so receivers can tell whether an incoming
     * broadcast belongs to the active cache.
     */
    String currentFilename = NO_CACHED;
    /**
     * Filename of the save in flight. Saver broadcasts for any other filename are ignored, and
     * startSaver refuses to start a second save of the same filename.
     */
    private String savingFile;
    /**
     * Filename of the load in flight. startLoader skips a name equal to it, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts only act when their filename matches it.
     */
    private String loadingFile;
    /**
     * A load deferred behind a running save; the saver receiver starts it once the save ends in
     * SAVED, CANCELLED or ERROR, then resets this field.
     */
    private String pendingFilename = NO_CACHED;
    /**
     * Shared by every instance of the service because it is static, and null until the first
     * putCacheMap. A ConcurrentHashMap is used so lookups and updates from different threads don't
     * need extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stamped by itemListener on every item status change and by the loader receiver after a load
     * or merge; hasChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Only the saver's SAVED broadcast stamps this, so cancelled or failed saves leave hasChanges
     * true.
     */
    private long lastSaveTime;
    /**
     * Optional in-process observer; itemListener forwards each status change to it when it is not
     * null.
     */
    private Listener listener;
    // key: from uri
    private Set<String> downloading;
    /**
     * Incremented by showForeground and decremented by onDownloadFinished, which clamps it at zero
     * and leaves the foreground when it gets there.
     */
    private int activeDownloads;
    /**
     * Created lazily by getNotificationBuilder and reused, so the foreground and progress
     * notifications are built from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached to each map this service adopts, whether built in a field initializer, in onCreate,
     * in switchToFile or in mergeCache. It turns the map's delete results into a DELETED broadcast
     * or an ERROR broadcast with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map so currentMap is never null before onCreate; onCreate replaces it when it is
     * null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
    LocalBroadcastManager broadcastManager;
    /**
     * Status hook installed on currentMap. Each change stamps lastChangeTime first, so the next
     * saveIfChanged writes the map. It then broadcasts STATUS_CHANGE with the status name and
     * source URI, and finally tells listener.
     */
    private Listener itemListener = new Listener() {
        @Override
        public void onStatusChanged(String from, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.STATUS", status.name());
            intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILE", from);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap created here.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Hands bound clients a LocalBinder wrapping this instance, so in-process callers can use the
     * public methods directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Creates the notification channel, makes sure a usable map with itemListener attached exists,
     * and registers the four local receivers. The null checks keep a receiver from being
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       // Notification channels exist only from Android O. The channel is low importance, with
       // lights, vibration and badge off and hidden on the lock screen, and its id "audio_cache"
       // must match the one in getNotificationBuilder.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           NotificationChannel channel = new NotificationChannel("audio_cache",
                   getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
           channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
           channel.setShowBadge(false);
           channel.enableLights(false);
           channel.enableVibration(false);
           notificationManager.createNotificationChannel(channel);
       }

        if (null == currentMap || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
        }
        // Without this, status changes on the map would never reach itemListener, and nothing
        // would be broadcast or marked as changed.
        currentMap.statusListener = itemListener;

        if (null == downloaderReceiver) {
            // One receiver covers all five downloader outcomes; onReceive tells them apart by
            // action.
            final IntentFilter filter = new IntentFilter("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.ERROR");
            // LocalBroadcastManager matches categories, so every broadcast this service listens
            // for or sends carries CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (null == saverReceiver) {
            final IntentFilter filter = new IntentFilter("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clears any leftover save marker at registration so a stale name can't make
            // startSaver skip a save.
            savingFile = NO_CACHED;
        }

        if (null == loaderReceiver) {
            final IntentFilter filter = new IntentFilter("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Clears any leftover load marker so a stale name can't make startLoader skip a load.
            loadingFile = NO_CACHED;
        }

        if (null == updaterReceiver) {
            final IntentFilter filter = new IntentFilter("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters every receiver and resets the save and load markers, then saves pending changes
     * before dropping the map. The order matters: saveCache hands currentMap to startSaver, which
     * skips a null map, so the save has to run before currentMap is cleared.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = NO_CACHED;
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = NO_CACHED;
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (null != currentMap) {
            // Detaches both listeners because the map can stay reachable through the static
            // cacheMaps registry after this service is gone.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // After this, every public accessor takes its null-map branch and returns its fallback
        // value.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
     * service is created. START_NOT_STICKY keeps the system from restarting the service with a
     * null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
            // Falls back to currentFilename when the FILENAME extra is missing or empty; if both
            // are missing, startSaver receives a null or empty name and skips.
            if ((null == filename || filename.length() == 0)
                        && null != currentFilename && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save happens only when hasChanges reports an item
            // change newer than the last successful save.
            if (!intent.getBooleanExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.ONLY_IF_CHANGED", false)
                    || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
            if ((null == filename || filename.length() == 0)
                        && null != currentFilename && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores null or empty names and a name that is already loading.
            startLoader(filename);
        } else if (action.equals("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.action.DOWNLOAD")) {
            // Extras that are absent default to false or null, so a bare DOWNLOAD intent behaves
            // like download(from).
            requestDownload(intent.getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI"),
                    intent.getBooleanExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.action.DELETE")) {
            // A missing FROM_URI gives delete a null key, which it rejects by returning false.
            delete(intent.getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Each item setter below passes through to currentMap, and becomes a no-op once onDestroy has
     * cleared the map.
     */
    public final void setItemFlag(final String from, final boolean value) {
        if (null != currentMap) {
            currentMap.setCached(from, value);
        }
    }

    public final void setItemValue(final String from, final int value) {
        if (null != currentMap) {
            currentMap.setValue(from, value);
        }
    }

    public final void setItemValue(final String from, final int value,
                             final CacheItem.Status status) {
        if (null != currentMap) {
            currentMap.setValue(from, value, status);
        }
    }

    public final void setItemStatus(final String from, final CacheItem.Status status) {
        if (null != currentMap) {
            currentMap.setStatus(from, status);
        }
    }

    /**
     * Shorthand for requestDownload without overwrite, autoplay or a callback intent.
     */
    public final boolean download(final String from) {
        return requestDownload(from, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file on disk,
     * or a new download was started. Returns false for a null or empty URI, a missing map or
     * unwritable storage. For example, with an uncached URI and writable storage it sets QUEUED,
     * creates the cache directory, assigns a new filename, enters the foreground, starts
     * FileDownloader and records the URI in downloading.
     */
    public final boolean requestDownload(final String from, final boolean overwrite,
                                   final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isDownloading(from)) {
            return true;
        }

        if (null != currentMap && null != from && from.length() > 0) {
            // A URI that is marked cached but whose file is gone from disk falls through to a
            // fresh download.
            if (!overwrite && currentMap.isCached(from)) {
                final String cachePath = currentMap.getPath(from);
                if (new File(cachePath).exists()) {
                    // Setting READY here also triggers itemListener, so observers see a status
                    // change even though nothing is downloaded.
                    currentMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, cachePath);
                    return true;
                }
            }
            if (StorageHelper.isWritable()) {
                currentMap.setStatus(from, CacheItem.Status.QUEUED);
                // The target directory must exist before the downloader writes to it; the result
                // of mkdirs is not checked.
                new File(currentMap.getDirectory()).mkdirs();
                // The filename is assigned before getPath is read for TO_PATH, so the downloader
                // writes to the newly created name.
                currentMap.setFilename(from, currentMap.createFilename(from));
                final Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI", from);
                serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH", currentMap.getPath(from));
                serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY", autoplay);
                // Receivers compare the AUDIO_CACHE_FILENAME extra of incoming downloader
                // broadcasts with currentFilename to decide whether the result belongs to the
                // active cache.
                serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (null != autoplayIntent) {
                    serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                serviceIntent.putStringArrayListExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.UNACCEPTABLE_MIME_TYPES", list);
                // showForeground runs before startService, so this request is counted in
                // activeDownloads and the service is already foreground when the download begins.
                final Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                showForeground(notification);
                startService(serviceIntent);
                addDownloading(from);
                return true;
            }
        }

        return false;
    }

    /**
     * The read accessors below fall back to NO_CACHED, CacheItem.empty() or false when there is no
     * current map.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return NO_CACHED;
    }

    public final CacheItem getItem(String key) {
        if (null != currentMap) {
            return currentMap.get(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String from) {
        if (null != currentMap) {
            return currentMap.contains(from);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (null != currentMap) {
            return currentMap.isCached(key);
        }
        return false;
    }

    public final String getCachePath(String key) {
        if (null != currentMap) {
            return currentMap.getPath(key);
        }
        return NO_CACHED;
    }

    public final String getTempPath(String key) {
        if (null != currentMap) {
            return currentMap.getTempPath(key);
        }
        return NO_CACHED;
    }

    /**
     * Returns true whenever the key is non-empty, storage is writable and the item is cached, even
     * though the file is deleted asynchronously. The outcome arrives later as a DELETED or ERROR
     * broadcast. If the file is already missing, the item is only unflagged and set to READY, with
     * no broadcast.
     */
    public final boolean delete(String key) {
        if (null != currentMap && null != key && key.length() > 0
                    && StorageHelper.isWritable()
                    && currentMap.isCached(key)) {
            final String filePath = currentMap.getPath(key);
            if (null != filePath && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // FileDeleteTask deletes off the calling thread and reports success to the
                    // callback. Only a successful delete clears the cached flag, resets the status
                    // and broadcasts DELETED.
                    final FileDeleteTask fileDeleter = new FileDeleteTask(
                            new FileDeleteTask.Callback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        currentMap.setCached(key, false);
                                        currentMap.setStatus(key,
                                                CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorFor(key,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                    fileDeleter.execute(filePath);
                } else {
                    currentMap.setCached(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Registers a map under a cache filename, or removes the entry when cacheMap is null. It
     * creates the registry on first use and ignores null or empty filenames.
     */
    static public void putCacheMap(final String cacheFilename,
                                    final AudioCacheMap cacheMap) {
        if (null != cacheFilename && cacheFilename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != cacheMap) {
                cacheMaps.put(cacheFilename, cacheMap);
            } else {
                cacheMaps.remove(cacheFilename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or when no map has been registered
     * yet.
     */
    static public AudioCacheMap getCacheMap(final String cacheFilename) {
        if (null != cacheFilename && cacheFilename.length() > 0
                    && null != cacheMaps) {
            return cacheMaps.get(cacheFilename);
        }
        return null;
    }

    /**
     * Handles downloader broadcasts. isCurrentFile is true when the broadcast carries the active
     * cache filename. Otherwise, events are still applied to currentMap when it already contains
     * the URI. The actions are tested with separate ifs, and each intent has a single action, so
     * at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent
                    .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = null != cacheFilename
                    && cacheFilename.equals(currentFilename);
            if ("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                            && (isCurrentFile || currentMap.contains(fromUri))) {
                    final String toPath = intent
                            .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Tracking the URI here means the later DOWNLOADED, CANCELLED or ERROR can
                    // call onDownloadFinished for it.
                    addDownloading(fromUri);
                    broadcastDownloading(AudioCacheService.this, fromUri,
                            toPath);
                }
            }

            if ("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        final String toPath = intent
                                .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH");
                        // The cached flag is set before the status, so anything reacting to the
                        // DOWNLOADED status change already sees the item as cached.
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY",
                                false)) {
                            final PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                // A cancelled autoplay PendingIntent is ignored; the download
                                // still completes normally.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before removeDownloading, because
                        // isDownloading(fromUri) turns false once the URI is removed.
                        final boolean finishDownload = isCurrentFile
                                || isDownloading(fromUri);
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finishDownload) {
                            onDownloadFinished();
                        }
                    }
                    // A result stamped with another cache file, or with none, is handed to
                    // AudioCacheUpdater so that file's map can record it. startUpdater skips it
                    // when cacheFilename is null or empty. This runs whether or not currentMap
                    // knows the URI.
                    if (!isCurrentFile) {
                        final String toPath = intent
                                .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH");
                        startUpdater(cacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                        && (isCurrentFile || currentMap.contains(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                        && (isCurrentFile || currentMap.contains(fromUri))) {
                    // Both byte counts default to 0 when the extras are missing and are narrowed
                    // to int for setProgress.
                    final long bytes = intent.getLongExtra(
                            "com.bramemex.akutenang.happyasmarafullalbum.extra.PROGRESS_BYTES", 0);
                    final long max = intent.getLongExtra(
                            "com.bramemex.akutenang.happyasmarafullalbum.extra.TOTAL_BYTES", 0);
                    final String toPath = intent
                            .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH");
                    // Only the last path segment is shown; for TO_PATH "/cache/song.mp3" the
                    // notification text is "song.mp3".
                    final String filename;
                    if (null != toPath) {
                        filename = fileNameOf(toPath);
                    } else {
                        filename = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) max, (int) bytes, false).build();
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.bramemex.akutenang.happyasmarafullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                        && (isCurrentFile || currentMap.contains(fromUri))) {
                    // A non-empty ERROR_MESSAGE goes out in a targeted error naming the URI;
                    // otherwise a generic error is sent.
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String message = intent
                            .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.ERROR_MESSAGE");
                    if (null != message && message.length() > 0) {
                        broadcastErrorFor(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which startUpdater launches for downloads stamped with
     * a cache file other than the current one. Only a key still in downloading ends a foreground
     * download; otherwise SAVED just rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.KEY");
                if (null != key && key.length() > 0) {
                    final String path = intent
                            .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.PATH");
                    if (intent.getBooleanExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY",
                            false)) {
                        final PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When the downloader receiver already removed the key, only the DOWNLOADED
                    // broadcast goes out, so activeDownloads is not decremented twice.
                    if (isDownloading(key)) {
                        removeDownloading(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.KEY");
                if (null != key && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    onDownloadFinished();
                }
            }

            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.KEY");
                if (null != key && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Does nothing unless the cache filename, key and file path are all non-empty. It copies every
     * extra of the original downloader broadcast, including the autoplay ones, then overrides the
     * cache filename, key and path. ContextCompat.startForegroundService calls
     * startForegroundService on Android O and later and startService before that.
     */
    private void startUpdater(String cacheFilename, String key, String filePath, Intent intent) {
        if (null == cacheFilename || cacheFilename.isEmpty()) {
            // nothing to do
        } else if (null == key || key.isEmpty()) {
            // nothing to do
        } else if (null == filePath || filePath.isEmpty()) {
            // nothing to do
        } else {
            final Intent serviceIntent = new Intent(
                    "com.bramemex.akutenang.happyasmarafullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (null != intent) {
                serviceIntent.putExtras(intent.getExtras());
            }
            serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.KEY", key);
            serviceIntent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.PATH", filePath);
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Acts only on broadcasts for savingFile. Every outcome clears savingFile and starts any
     * deferred pendingFilename load. Only SAVED stamps lastSaveTime, so hasChanges stays true
     * after a cancelled or failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(AudioCacheService.this, filename);
                    savingFile = NO_CACHED;
                    if (null != pendingFilename
                            && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = NO_CACHED;
                    }
                }
            }
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = NO_CACHED;
                    if (null != pendingFilename
                            && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = NO_CACHED;
                    }
                }
            }
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = NO_CACHED;
                    if (null != pendingFilename
                            && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = NO_CACHED;
                    }
                }
            }
        }
    }

    /**
     * Stores a true flag under PREF_NOT_FOUND plus the cache filename. Null or empty names are
     * ignored, and apply writes to disk asynchronously.
     */
    private static void markNotFound(final Context context,
                                     final String cacheFilename) {
        if (null != cacheFilename && cacheFilename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS,
                    Context.MODE_PRIVATE);
            if (null != prefs) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putBoolean(PREF_NOT_FOUND + cacheFilename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * A LOADED with MERGE_AND_DELETE folds that file's map into the current one through
     * mergeCache. A plain LOADED is applied only when it names currentFilename, in which case
     * switchToFile adopts the registered map and merges the existing current map into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.bramemex.akutenang.happyasmarafullalbum.extra.MERGE_AND_DELETE", false)) {
                        // The change is stamped and broadcast only when mergeCache actually
                        // merged; a same-name or unregistered file is ignored.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If nothing is registered under the name, switchToFile starts over with
                        // an empty map and launches a new load instead of merging.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = NO_CACHED;
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared after startLoader might have set it in
                        // switchToFile, so a reload triggered there is no longer tracked as in
                        // flight.
                        loadingFile = NO_CACHED;
                    }
                }
            }
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = NO_CACHED;
                }
            }
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
                // A missing file during a merge load is only recorded in preferences; no error is
                // broadcast because the current cache is unaffected.
                if (intent.getBooleanExtra(
                        "com.bramemex.akutenang.happyasmarafullalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (null != filename && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = NO_CACHED;
                }
            }
            if ("com.bramemex.akutenang.happyasmarafullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME");
                // Errors from merge loads are ignored; only the tracked load of loadingFile
                // reports an error.
                if (intent.getBooleanExtra(
                        "com.bramemex.akutenang.happyasmarafullalbum.extra.MERGE_AND_DELETE", false)) {
                } else if (null != filename && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = NO_CACHED;
                }
            }
        }
    }

    /**
     * Used only for a loaded file other than currentFilename whose map is registered. That map
     * absorbs currentMap, becomes currentMap and is registered under currentFilename. The old file
     * is then deleted from app-private storage, marked not found and unregistered. For example,
     * with current "main" and loaded "old", the "old" map absorbs "main", is stored under "main",
     * and "old" disappears.
     */
    private boolean mergeCache(final String cacheFilename) {
        if (null != cacheFilename && cacheFilename.length() > 0
                    && !cacheFilename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(cacheFilename);
            if (null != map) {
                map.deleteListener = mapListener;
                map.statusListener = itemListener;
                // Skips merging when the registered map already is currentMap, or there is no
                // current map to merge from.
                if (map != currentMap && null != currentMap) {
                    map.merge(currentMap);
                }

                currentMap = map;
                // Registering under the current name means a later save of currentFilename writes
                // out the merged map.
                putCacheMap(currentFilename, currentMap);

                // the merged cache file is no longer needed
                final File file = getFileStreamPath(cacheFilename);
                // The absolute path is captured so the delete-failure message can name the file.
                final String filename = file.getAbsolutePath();
                if (file.exists()) {
                    final FileDeleteTask fileDeleter = new FileDeleteTask(
                            new FileDeleteTask.Callback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (!success) {
                                        broadcastErrorFor(filename,
                                                getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            });
                    fileDeleter.execute(filename);
                }

                markNotFound(this, cacheFilename);

                if (null != cacheFilename && cacheFilename.length() > 0
                        && null != cacheMaps) {
                    cacheMaps.remove(cacheFilename);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Called from onDestroy and when the last download finishes, so edits made while downloading
     * are persisted once instead of after every item.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the last save
     * counts as saved; with both times at 0, nothing is pending.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * If no map is registered under filename, it creates an empty map, registers it and starts a
     * loader to fill it. Otherwise it adopts the registered map, reattaches this service's
     * listeners and, when mergeOnLoad is set, merges the current map into it. currentFilename is
     * updated in both cases.
     */
    final void switchToFile(String filename, boolean mergeOnLoad) {
        final AudioCacheMap existingMap = getCacheMap(filename);
        if (null == existingMap) {
            currentMap = new AudioCacheMap(defaultCapacity(),
                    mapListener);
            currentMap.statusListener = itemListener;
            putCacheMap(filename, currentMap);
            startLoader(filename);
        } else {
            existingMap.deleteListener = mapListener;
            existingMap.statusListener = itemListener;
            if (mergeOnLoad) {
                if (null != currentMap && existingMap != currentMap) {
                    existingMap.merge(currentMap);
                }
            }
            currentMap = existingMap;
        }
        currentFilename = filename;
    }

    /**
     * Skips null or empty names and a name that is already loading. loadingFile is set before the
     * loader starts so its broadcasts match, and a pending load with the same name is cleared.
     */
    final void startLoader(final String filename) {
        if (null != filename && filename.length() > 0
                && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = NO_CACHED;
            }
        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, which is given only
     * the filename. It skips a null map, an empty name and a second save of a name already in
     * flight.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0 && null != cacheMap
                    && !filename.equals(savingFile)) {
            final Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves currentMap, whatever filename is given; it does nothing when the map has been
     * cleared.
     */
    final void saveCache(String cacheFilename) {
        startSaver(cacheFilename, currentMap);
    }

    /**
     * Broadcast with the source URI and local path once a download is recorded, whether it
     * finished in this cache or through the updater.
     */
    final void broadcastDownloaded(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI", from);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI", from);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The context parameter is not used; the broadcast goes through broadcastManager.
     */
    void broadcastSaved(Context context, String file) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(Context context, String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with the FILE extra set to NO_CACHED and no message, for cases where no file
     * or reason is known.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILE", NO_CACHED);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Targeted error carrying the URI or path and a readable message, as used by download and
     * delete failures.
     */
    final void broadcastErrorFor(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.akutenang.happyasmarafullalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: a null set means no downloads are tracked, and a null key is never treated as
     * downloading.
     */
    final boolean isDownloading(String key) {
        return null != downloading && null != key
                && downloading.contains(key);
    }

    private void addDownloading(final String fromUri) {
        if (null == downloading) {
            // The set is created lazily, on the first tracked download.
            downloading = new android.support.v4.util.ArraySet<String>();
        }
        downloading.add(fromUri);
    }

    private void removeDownloading(final String fromUri) {
        if (null != downloading) {
            downloading.remove(fromUri);
            // The set is dropped when it empties, which isDownloading treats the same as an empty
            // set.
            if (downloading.isEmpty()) {
                downloading = null;
            }
        }
    }

    /**
     * Ends one foreground download. For example, two requestDownload calls raise the counter to 2;
     * the first finish brings it to 1 and keeps the notification, and the second brings it to 0,
     * saves changes and leaves the foreground. The clamp keeps extra finishes from driving the
     * counter negative.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Counts a new download and posts the notification as foreground under the id that progress
     * updates later replace.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. For
     * example, "dir\a.mp3" becomes "a.mp3", and a string with neither separator is returned
     * unchanged.
     */
    private static String fileNameOf(final String filePath) {
        if (null == filePath) {
            return "";
        }
        int slash = filePath.lastIndexOf('/');
        if (slash < 0) {
            slash = filePath.lastIndexOf('\\');
        }
        if (slash >= 0) {
            return filePath.substring(slash + 1);
        }
        return filePath;
    }

    /**
     * Builds the notification once, on the "audio_cache" channel created in onCreate. It is
     * ongoing and alerts only once, so repeated progress updates don't sound again. Because the
     * builder is shared, values set by one caller, such as progress, stay for the next build
     * unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
