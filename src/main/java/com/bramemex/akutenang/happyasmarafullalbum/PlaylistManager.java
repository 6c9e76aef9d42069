/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is kept as a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers such as readStatus and isExpanding can query it
 * without a service instance. The current playlist lives in the static loadedPlaylist: a load sets
 * it, an expand reads and replaces it, and a save writes it out, so an expand needs a prior load
 * or a call to setLoadedPlaylist. Cancel intents are caught in onStartCommand, on the main thread,
 * and flag the loader or expander currently at work.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bramemex.akutenang.happyasmarafullalbum.Playlist.PlaylistExpander;
import com.bramemex.akutenang.happyasmarafullalbum.Playlist.PlaylistExpander.ExpandState;
import com.bramemex.akutenang.happyasmarafullalbum.Playlist.PlaylistLoader;
import com.bramemex.akutenang.happyasmarafullalbum.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time, so load, expand and save requests
 * never overlap inside one instance.
 */
public class PlaylistManager extends IntentService
{
   /**
    * The broadcast action names are built from this prefix as well, and getActionPrefix returns
    * it.
    */
   private static final String ACTION_PREFIX = "com.bramemex.akutenang.happyasmarafullalbum.Audioplayer_1581178639_9fce7f6fb1.PlaylistManager.";
  /** Load a playlist in the background. */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  /**
   * Expand placeholders for the current playlist in the
   * background.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  /** Save the current playlist in the background. */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  /** Cancel any in-progress save, load or expansion. */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * These extra keys are used both in request intents and in result broadcasts; EXTRA_FILENAME,
   * for example, appears in both.
   */
  private static final String EXTRA_FILENAME =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Results go out through LocalBroadcastManager, so only receivers in this app's process get
   * them.
   */
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  /**
   * Public so that receivers can build intent filters for these actions.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
    BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
    BROADCAST_PREFIX + "ERROR";
  
  /**
   * The status is kept under one key in this private preference file and holds the enum constant's
   * name.
   */
  private static final String SHARED_PREFERENCES_NAME =
    "com.bramemex.akutenang.happyasmarafullalbum.Audioplayer_1581178639_9fce7f6fb1.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";
  
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. This default applies only when a LOAD intent has no age
   * extra; createLoadIntent always puts 0.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  
  /**
   * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
   * so setStatus must run before they do.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives the service instance, which stops once its queue is empty.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager localBroadcastManager;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns the check in loadPlaylist off, so a load never reports STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Expands the playlist already in loadedPlaylist using four string-array resources; with no
   * loaded playlist the request ends as ERROR_EXPANDING.
   */
  static Intent createExpandIntent(Context context, int filesResID,
      int titlesResID, int descriptionsResID, int trackTypesResID,
      String filename) {
    Intent intent = new Intent(ACTION_EXPAND, null, context,
      PlaylistManager.class);
    intent.putExtra(EXTRA_FILES_RES_ID, filesResID);
    intent.putExtra(EXTRA_TITLES_RES_ID, titlesResID);
    intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
    intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResID);
    // The expanded playlist is saved to filename; an empty filename turns the save off.
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    return intent;
  }
  
  /**
   * Returns a Playlist only on a FRESH load. In every other case it returns null, and the status
   * (STALE, NOT_FOUND, ERROR_LOADING, or unchanged after a cancel) records the reason.
   */
  private Playlist loadPlaylist(String filename,
      long maxAgeMillis) {
    loader = new PlaylistLoader();

    Playlist playlist = null;

    try {
      // The time is taken before the read, so the age is measured from the start of the request.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled load returns null without changing the status; onHandleIntent then sets
      // CANCELLED_LOADING. A FAILED load returns null with ERROR_LOADING.
      if (!loader.isCancelled() && loader.state != LoadState.FAILED)
      {
        long playlistAgeMillis = now - loader.timestamp;

        // Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before now, the
        // age exceeds the maximum and the result is STALE. A timestamp in the future gives a
        // negative age and is STALE as well.
        if (maxAgeMillis > 0 && (playlistAgeMillis < 0 ||
            playlistAgeMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = new Playlist(loader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent sends the LOADED broadcast.
          AudioService.playlistLoaded(playlist);
        }
      }
      else if (loader.state == LoadState.FAILED) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any ContextWrapper whether or not the service is
   * running; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(
      SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * Lets code outside the service choose the playlist that a later EXPAND or SAVE works on.
   */
  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips the disk entirely and goes straight to
   * ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The save reuses the loader field, which onDestroy leaves alone while the status is SAVING.
      loader = new PlaylistLoader(playlist);

      try {
        loader.save(this, filename);
        saved = true;
      }
      catch (IOException e) {
        e.printStackTrace();
        saved = false;
      }
    }
    
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
  }

  /**
   * Updates the field and the preferences together, so in-process code and readStatus see the same
   * value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREFERENCE_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(
      SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the caller sends its
        // broadcast.
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, and the filename and ID extras are added only when they
   * are non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  public PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("PlaylistManager");
  }

  // Accessors and methods for use by the client
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted status, as readStatus does; the field is not consulted.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, because every result path broadcasts through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running load is marked CANCELLED unless a save is in progress, and a pending or
    // running expansion is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (
        loader.state == LoadState.PENDING ||
        loader.state == LoadState.RUNNING)) {
      loader.state = LoadState.CANCELLED;
    }
    
    if (expander != null && (
        expander.state == ExpandState.PENDING ||
        expander.state == ExpandState.RUNNING)) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Setting LOADING first makes isLoadingOrExpanding true for the whole load.
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // cancelled is never cleared in this class, so once a cancel arrives, the result of
          // every later request in this instance counts as cancelled.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers calling getLoadedPlaylist get the new
            // playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
              playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          String playlistID = playlist.id;
          int filesResID = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(
            EXTRA_FILENAME);
          // Example: createExpandIntent with "" gives true && false, so nothing is saved. A null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(
              filename);

          Playlist expandedPlaylist = null;

          // A cancel that arrived before this point skips the expansion altogether.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else {
            Resources resources = getResources();
            if (resources != null) {              
              expander = new PlaylistExpander(playlist.id,
                  playlist.name);
              String[] files = resources.getStringArray(filesResID);
              String[] titles = resources.getStringArray(titlesResID);
              String[] descriptions = resources.getStringArray(
                descriptionsResID);
              String[] trackTypes = resources.getStringArray(
                trackTypesResID);
              // Copies the current track, repeat, shuffle and position of the loaded playlist onto
              // the expander.
              expander.currentTrack = playlist.currentTrack;
              expander.repeat = playlist.repeat;
              expander.shuffle = playlist.shuffle;
              expander.position = playlist.position;
              expandedPlaylist = expander.expand(files,
                titles, descriptions, trackTypes).toPlaylist();
            }
          }

          // This catches a cancel that arrived while expand was running.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Order: AudioService is told first, then loadedPlaylist is replaced and EXPANDED is
            // broadcast, and only then does any save run, so the status moves EXPANDED, SAVING,
            // then SAVED or ERROR_SAVING.
            AudioService.playlistExpanded(expandedPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
              expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);         
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds now, to the filename extra; savePlaylist sets SAVING
        // again itself.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, so a cancel can reach the loader or expander while the worker
    // thread is still busy with them.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      
      if (loader != null) {
        loader.state = LoadState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still handed to super and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
