/*
 * Keeps the playlist in a static volatile field, so any thread sees the latest playlist that
 * PlaylistManager handed over after a load or an expand.
 */
package com.renlavel.pd;

/**
 * Playback's side of playlists: it keeps the playlist that playback plays. The player itself is
 * not part of this project.
 */
public class AudioService {

  /** The playlist that playback plays. */
  static volatile Playlist playlist;

  static void playlistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void playlistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
