/*
 * Exercises PlaylistManager's LOAD, SAVE, EXPAND and CANCEL requests, mostly by starting it
 * through Host, and checks three results: the local broadcasts it sends, the status readStatus
 * reports, and the playlist shared through getLoadedPlaylist and AudioService.playlist. setUp
 * registers a receiver for the five broadcast actions, so broadcasts holds, in order, everything
 * sent during one test. Tests hand PlaylistManager its input with setLoadedPlaylist, or by writing
 * files into the app's private storage.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of every extra key the tests read or write; for example, the filename travels as EXTRA
   * + "FILENAME".
   */
  private static final String EXTRA =
    "com.bramemex.akutenang.happyasmarafullalbum.PlaylistManager.extra.";

  private final Host host = new Host();
  private List<Intent> broadcasts;

  @Before
  public void setUp() {
    // Host's constructor has already reset the LocalBroadcastManager singleton, so only this
    // test's receiver is registered and the list starts empty.
    broadcasts = host.listen(
      PlaylistManager.BROADCAST_PLAYLIST_LOADED,
      PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
      PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
      PlaylistManager.BROADCAST_PLAYLIST_SAVED,
      PlaylistManager.BROADCAST_ERROR);
  }

  /**
   * Builds a request by hand, with getActionPrefix() + "action." + the name (for example "SAVE"),
   * aimed at PlaylistManager; this covers actions without a factory method, such as SAVE and
   * CANCEL.
   */
  private Intent request(String action, String filename) {
    Intent intent = new Intent(
      PlaylistManager.getActionPrefix() + "action." + action,
      null, host.app, PlaylistManager.class);
    if (filename != null) {
      intent.putExtra(EXTRA + "FILENAME", filename);
    }
    return intent;
  }

  private Intent expandRequest(String filename) {
    return PlaylistManager.createExpandIntent(host.app,
      R.array.track_files, R.array.track_titles, R.array.track_descriptions,
      R.array.track_types, filename);
  }

  /**
   * Throws IndexOutOfBoundsException when nothing was broadcast, because the index is then -1.
   */
  private Intent lastBroadcast() {
    return broadcasts.get(broadcasts.size() - 1);
  }

  private PlaylistStatus status() {
    return PlaylistManager.readStatus(host.app);
  }

  /**
   * Fixture whose currentTrack, repeat, shuffle and position differ from plain defaults, so the
   * tests can see these values survive saving, loading and expansion.
   */
  private static Playlist playlist() {
    Playlist playlist = new Playlist("list-1", "Album");
    playlist.tracks.add(new Playlist.Track("http://localhost/a.wav", "A", "First", "audio"));
    playlist.tracks.add(new Playlist.Track("http://localhost/b.wav", "B", "Second", "audio"));
    playlist.currentTrack = 1;
    playlist.repeat = true;
    playlist.shuffle = true;
    playlist.position = 1234;
    return playlist;
  }

  private void write(String filename, String text) throws Exception {
    // Mode 0 is MODE_PRIVATE: the file in the app's files directory is replaced. This lets tests
    // plant files that PlaylistManager never wrote.
    try (OutputStream out = host.app.openFileOutput(filename, 0)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  @Test
  public void savedPlaylistLoadsBackEqual() throws Exception {
    Playlist saved = playlist();
    PlaylistManager.setLoadedPlaylist(saved);
    host.start(request("SAVE", "list.json"));
    assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED,
      lastBroadcast().getAction());
    assertEquals(PlaylistStatus.SAVED, status());

    // Cleared so that whatever getLoadedPlaylist returns next can only have come from the file.
    PlaylistManager.setLoadedPlaylist(null);
    host.start(PlaylistManager.createLoadIntent(
      host.app, "list.json"));
    assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
      lastBroadcast().getAction());
    assertEquals("list-1", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, status());
    Playlist loaded = PlaylistManager.getLoadedPlaylist();
    // Another object that still compares equal shows the load built a new Playlist from list.json
    // and did not hand back the one set earlier.
    assertNotSame(saved, loaded);
    assertEquals(saved, loaded);
    assertEquals(loaded, AudioService.playlist);
  }

  @Test
  public void loadTellsWhyNothingWasLoaded() throws Exception {
    host.start(PlaylistManager.createLoadIntent(
      host.app, "missing.json"));
    assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
      lastBroadcast().getAction());
    assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

    // Without a max age in the request, a playlist saved two days ago is older than the default.
    long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
    write("old.json", "{\"timestamp\":" + twoDaysAgo + ",\"id\":\"old\",\"name\":\"Old\","
      + "\"currentTrack\":0,\"repeat\":false,\"shuffle\":false,\"position\":0,\"tracks\":[]}");
    host.start(request("LOAD", "old.json"));
    assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
      lastBroadcast().getAction());
    assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

    // Unparseable JSON is reported as ERROR_LOADING inside a NOT_LOADED broadcast, and no playlist
    // becomes loaded.
    write("broken.json", "not a playlist");
    host.start(request("LOAD", "broken.json"));
    assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
      lastBroadcast().getAction());
    assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    assertNull(PlaylistManager.getLoadedPlaylist());

    // An empty filename gives BROADCAST_ERROR rather than NOT_LOADED, though the STATUS extra is
    // still ERROR_LOADING.
    host.start(request("LOAD", ""));
    assertEquals(PlaylistManager.BROADCAST_ERROR,
      lastBroadcast().getAction());
    assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandBuildsOneTrackPerIndexKeepsPlaybackStateAndSaves() throws Exception {
    // Expansion starts from this loaded playlist: the tracks are rebuilt from the four arrays, one
    // per index, while the id and the playback fields are carried over.
    PlaylistManager.setLoadedPlaylist(playlist());
    host.start(expandRequest("expanded.json"));

    Playlist expanded = PlaylistManager.getLoadedPlaylist();
    String[] files = host.app.getResources().getStringArray(R.array.track_files);
    String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
    String[] descriptions = host.app.getResources().getStringArray(R.array.track_descriptions);
    String[] types = host.app.getResources().getStringArray(R.array.track_types);
    assertEquals(files.length, expanded.tracks.size());
    for (int i = 0; i < files.length; i++) {
      assertEquals(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]),
        expanded.tracks.get(i));
    }
    assertEquals("list-1", expanded.id);
    assertEquals(1, expanded.currentTrack);
    assertTrue(expanded.repeat && expanded.shuffle);
    assertEquals(1234, expanded.position);
    assertSame(expanded, AudioService.playlist);
    // Expansion sends EXPANDED first and, after saving, SAVED last.
    assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
      broadcasts.get(0).getAction());
    assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED,
      lastBroadcast().getAction());

    // Reads the saved file back by another route, PlaylistLoader plus the Playlist(loader,
    // context) constructor, to show the save wrote the expanded playlist.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(host.app, "expanded.json");
    assertEquals(expanded, new Playlist(loader, host.app));
  }

  @Test
  public void expandAndSaveFailWithoutWhatTheyNeed() throws Exception {
    // Here no playlist is loaded, because Host cleared it, and the filename is empty.
    host.start(expandRequest(""));
    assertEquals(PlaylistManager.BROADCAST_ERROR,
      lastBroadcast().getAction());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

    PlaylistManager.setLoadedPlaylist(playlist());
    // Even with a playlist loaded, SAVE fails with ERROR_SAVING when no filename extra is given.
    host.start(request("SAVE", null));
    assertEquals(PlaylistManager.BROADCAST_ERROR,
      lastBroadcast().getAction());
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
  }

  /** Sends the request, then CANCEL while the request still waits on the worker thread. */
  private PlaylistStatus cancel(Intent request) {
    // A controller of its own rather than Host.start, so both intents reach the same service
    // instance and its worker queue.
    ServiceController<PlaylistManager> controller =
      Robolectric.buildService(PlaylistManager.class).create();
    // IntentService keeps its worker thread's looper in this field; pausing it keeps the first
    // request queued and unhandled.
    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    shadowOf(worker).pause();
    controller.withIntent(request).startCommand(0, 1);
    // The CANCEL arrives while the worker is still paused, so the queued request has not run yet;
    // once resumed, the request finishes as cancelled instead of running to its normal end.
    controller.withIntent(request("CANCEL", null)).startCommand(0, 2);
    shadowOf(worker).unPause();
    // Runs the worker's queue first, then the main looper, so the resulting broadcast is delivered
    // before the check.
    Host.idle();
    assertEquals(PlaylistManager.BROADCAST_ERROR,
      lastBroadcast().getAction());
    return status();
  }

  @Test
  public void cancelReachesAWaitingLoadOrExpansion() throws Exception {
    PlaylistManager.setLoadedPlaylist(playlist());
    // Saves list.json first, so the load being cancelled would otherwise find a file to load.
    host.start(request("SAVE", "list.json"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, cancel(
      PlaylistManager.createLoadIntent(host.app, "list.json")));
    // The empty filename would fail the expansion by itself, but the cancel is reported instead:
    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, cancel(expandRequest("")));
  }

  @Test
  public void statusHelpersReadTheLastStatusFromAnyContext() throws Exception {
    // A wrapper rather than the application itself shows the status helpers need only some
    // Context.
    ContextWrapper context = new ContextWrapper(host.app);
    assertEquals(PlaylistStatus.UNKNOWN,
      PlaylistManager.readStatus(context));

    // An expansion that dies on an array id that does not exist leaves EXPANDING.
    PlaylistManager.setLoadedPlaylist(playlist());
    try {
      // Calls onHandleIntent directly on the test thread with array id 0; the exception that
      // escapes is swallowed, so the status set when expansion began is never replaced.
      Robolectric.buildService(PlaylistManager.class).create()
        .get().onHandleIntent(PlaylistManager
          .createExpandIntent(host.app, 0, 0, 0, 0, ""));
    }
    catch (Resources.NotFoundException expansionDied) {
    }
    assertEquals(PlaylistStatus.EXPANDING,
      PlaylistManager.readStatus(context));
    // EXPANDING counts for each of the three helpers.
    assertTrue(PlaylistManager.isLoadingOrExpanding(context));
    assertTrue(PlaylistManager.isSavingOrExpanding(context));
    assertTrue(PlaylistManager.isExpanding(context));

    // A completed SAVE replaces EXPANDING with SAVED, so each helper now reports false.
    host.start(request("SAVE", "list.json"));
    assertFalse(PlaylistManager.isLoadingOrExpanding(context));
    assertFalse(PlaylistManager.isSavingOrExpanding(context));
    assertFalse(PlaylistManager.isExpanding(context));
  }
}
