/*
 * Loading and expanding each run on a helper object whose volatile state lets the main thread
 * cancel. Their loops check isCancelled between chunks or tracks, and a cancelled run never
 * reaches DONE or FAILED. The public constructor copies a finished PlaylistLoader's playlist field
 * by field. PlaylistExpander fills a playlist with the caller's id and name, and toPlaylist copies
 * its playback fields into it.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The album's playlist: its tracks and the playback state. PlaylistLoader keeps it as JSON in an
 * app-private file; PlaylistExpander builds its tracks from resource arrays.
 */
public class Playlist {
  public final String id;
  public final String name;
  public int currentTrack;
  public boolean repeat;
  public boolean shuffle;
  public long position;
  /**
   * Final, so both constructors and the helpers add into this one list rather than replace it.
   */
  public final List<Track> tracks = new ArrayList<Track>();

  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public Track(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof Track)) {
        return false;
      }
      Track track = (Track) other;
      // TextUtils.equals treats two nulls as equal, so a track with null fields still equals its
      // copy.
      return TextUtils.equals(file, track.file) && TextUtils.equals(title, track.title) &&
        TextUtils.equals(description, track.description) &&
        TextUtils.equals(trackType, track.trackType);
    }

    @Override
    public int hashCode() {
      // Arrays.hashCode accepts null elements, which keeps it consistent with the null-tolerant
      // equals.
      return Arrays.hashCode(new Object[] {file, title, description, trackType});
    }
  }

  /** The playlist that the loader read; a new, empty one when it read nothing. */
  public Playlist(PlaylistLoader loader, Context context) {
    // A loader that was never run, failed or was cancelled holds no playlist, so the result gets a
    // random id, the app name and no tracks. addAll shares the Track objects, whose fields are
    // final.
    Playlist read = loader.playlist;
    if (read == null) {
      id = UUID.randomUUID().toString();
      name = context.getString(R.string.app_name);
    }
    else {
      id = read.id;
      name = read.name;
      currentTrack = read.currentTrack;
      repeat = read.repeat;
      shuffle = read.shuffle;
      position = read.position;
      tracks.addAll(read.tracks);
    }
  }

  Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Playlist)) {
      return false;
    }
    Playlist playlist = (Playlist) other;
    // All fields and the tracks in order must match. hashCode uses only id, which stays consistent
    // because equal playlists have equal ids.
    return TextUtils.equals(id, playlist.id) && TextUtils.equals(name, playlist.name) &&
      currentTrack == playlist.currentTrack && repeat == playlist.repeat &&
      shuffle == playlist.shuffle && position == playlist.position &&
      tracks.equals(playlist.tracks);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {id});
  }

  /**
   * Loads a playlist from an app-private file, or saves one there. A load stops early once
   * state is set to CANCELLED, which the playlist manager does from the main thread.
   */
  public static class PlaylistLoader {
    public enum LoadState {
      PENDING,
      RUNNING,
      CANCELLED,
      FAILED,
      DONE
    }

    /**
     * Volatile so a CANCELLED set on the main thread is seen by the thread doing the load.
     */
    public volatile LoadState state = LoadState.PENDING;
    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;
    Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /** Content that can't be parsed leaves state FAILED and no playlist. */
    public void load(Context context, String filename) throws IOException {
      // Only PENDING moves to RUNNING, so a cancel made before load starts is kept and the read
      // stops at once.
      if (state == LoadState.PENDING) {
        state = LoadState.RUNNING;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // A missing file throws FileNotFoundException out of load, leaving state RUNNING.
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        // A cancel between reads stops copying. The partial bytes still go to the parser, but its
        // result is then dropped.
        for (int count = in.read(buffer); count != -1 && !isCancelled();
            count = in.read(buffer)) {
          bytes.write(buffer, 0, count);
        }
      }
      try {
        // Every key is required: getString, getInt and the others throw JSONException on a missing
        // or unconvertible field, which ends in FAILED.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist read = new Playlist(json.getString("id"), json.getString("name"));
        read.currentTrack = json.getInt("currentTrack");
        read.repeat = json.getBoolean("repeat");
        read.shuffle = json.getBoolean("shuffle");
        read.position = json.getLong("position");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          read.tracks.add(new Track(track.getString("file"), track.getString("title"),
            track.getString("description"), track.getString("trackType")));
        }
        // timestamp and playlist are set only together with DONE, so a cancelled load leaves both
        // untouched.
        if (!isCancelled()) {
          timestamp = json.getLong("timestamp");
          playlist = read;
          state = LoadState.DONE;
        }
      }
      catch (JSONException e) {
        if (!isCancelled()) {
          state = LoadState.FAILED;
        }
      }
    }

    /** Writes the whole playlist with the current time. */
    public void save(Context context, String filename) throws IOException {
      // save needs playlist to be set, either by the PlaylistLoader(Playlist) constructor or by an
      // earlier successful load.
      state = LoadState.RUNNING;
      // The timestamp is updated even if writing the file later fails.
      timestamp = System.currentTimeMillis();
      try {
        JSONArray tracks = new JSONArray();
        for (Track track : playlist.tracks) {
          tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
            .put("description", track.description).put("trackType", track.trackType));
        }
        // These are the same keys and types that load reads back.
        JSONObject json = new JSONObject().put("timestamp", timestamp)
          .put("id", playlist.id).put("name", playlist.name)
          .put("currentTrack", playlist.currentTrack).put("repeat", playlist.repeat)
          .put("shuffle", playlist.shuffle).put("position", playlist.position)
          .put("tracks", tracks);
        // An IOException while writing leaves state RUNNING; only JSON errors set FAILED.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes("UTF-8"));
        }
        state = LoadState.DONE;
      }
      catch (JSONException e) {
        state = LoadState.FAILED;
        // Wrapped so that callers need to handle only IOException.
        throw new IOException(e);
      }
    }
  }

  /**
   * Builds a playlist's tracks from the four resource arrays, one track per index. The manager
   * copies the playback state in before expanding, so the result keeps it.
   */
  public static class PlaylistExpander {
    public enum ExpandState {
      PENDING,
      RUNNING,
      CANCELLED,
      DONE
    }

    /**
     * Volatile so cancel on another thread stops the expand loop between tracks.
     */
    public volatile ExpandState state = ExpandState.PENDING;
    public int currentTrack;
    public boolean repeat;
    public boolean shuffle;
    public long position;
    /**
     * Created once in the constructor, so each expand call appends to the tracks already there.
     */
    private final Playlist playlist;

    public PlaylistExpander(String id, String name) {
      playlist = new Playlist(id, name);
    }

    public void cancel() {
      state = ExpandState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      if (state == ExpandState.PENDING) {
        state = ExpandState.RUNNING;
      }
      // titles, descriptions and trackTypes are read at the same index i, so each needs at least
      // files.length entries. A cancel stops the loop early and leaves a partial list.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      // A cancelled expand stays CANCELLED rather than becoming DONE.
      if (!isCancelled()) {
        state = ExpandState.DONE;
      }
      return this;
    }

    /**
     * Returns the same playlist object on every call, after copying in the four playback fields,
     * so those fields must be set before this call.
     */
    public Playlist toPlaylist() {
      playlist.currentTrack = currentTrack;
      playlist.repeat = repeat;
      playlist.shuffle = shuffle;
      playlist.position = position;
      return playlist;
    }
  }
}
