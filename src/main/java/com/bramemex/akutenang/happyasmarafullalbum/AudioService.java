package com.bramemex.akutenang.happyasmarafullalbum;

/**
 * Stand-in for the album's player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands it as the one it plays.
 */
public class AudioService {
  static volatile Playlist playlist;

  static void playlistLoaded(Playlist playlist) {
    AudioService.playlist = playlist;
  }

  static void playlistExpanded(Playlist playlist) {
    AudioService.playlist = playlist;
  }
}
