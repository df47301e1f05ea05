/*
 * Holds one playlist in final fields, with its track list copied when it is built. PlaylistLoader
 * reads and writes the JSON file; PlaylistExpander builds a playlist from parallel arrays. Both
 * keep a volatile state that another thread may set to CANCELLED. The working thread checks it
 * between 8 KB reads or between tracks, and once more before marking the work DONE.
 */
package com.renlavel.pd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One playlist and its tracks. Its file, in the app's files folder, is one JSON document:
 * {"timestamp": 1765700000000, "id": "...", "title": "...", "basePath": "...", "imageUrl": "...",
 * "description": "...", "category": "...",
 * "tracks": [{"file": "...", "title": "...", "description": "...", "trackType": "..."}]}.
 * Only "id" and each track's "file" are required; the timestamp is when it was saved, in
 * milliseconds since 1970.
 */
public class Playlist {

  /**
   * When read from a file, the optional fields that are missing become "" through optString.
   */
  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    Track(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }
  }

  public final String id;
  public final String title;
  public final String basePath;
  public final String imageUrl;
  public final String description;
  public final String category;
  public final List<Track> tracks;

  private Playlist(String id, String title, String basePath, String imageUrl,
      String description, String category, List<Track> tracks) {
    this.id = id;
    this.title = title;
    this.basePath = basePath;
    this.imageUrl = imageUrl;
    this.description = description;
    this.category = category;
    // Copies the list, so later changes to a loader's or an expander's list do not change this
    // playlist.
    this.tracks = new ArrayList<>(tracks);
  }

  /** The playlist that the loader decoded. */
  public Playlist(PlaylistLoader loader, Context context) {
    // The loader must have decoded a playlist; otherwise loader.playlist is null and this throws
    // NullPointerException.
    this(loader.playlist.id, loader.playlist.title, loader.playlist.basePath,
        loader.playlist.imageUrl, loader.playlist.description, loader.playlist.category,
        loader.playlist.tracks);
  }

  /**
   * Loads a playlist from its file, or saves one to it. Another thread may set state to CANCELLED
   * to stop a load.
   */
  public static class PlaylistLoader {
    public enum LoaderState { DOWNLOADING, DECODING, DONE, CANCELLED, FAILED }

    /**
     * Volatile because PlaylistManager writes it from the main thread while load runs on the
     * worker thread.
     */
    public volatile LoaderState state;
    /** When the file was saved */
    public long timestamp;
    /**
     * Set by a successful load, or by the constructor that save uses.
     */
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * Content that cannot be decoded ends in FAILED. A missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename) throws IOException {
      // The byte-reading phase is marked DOWNLOADING even though it reads a local file.
      state = LoaderState.DOWNLOADING;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Throws FileNotFoundException for a missing file, which goes to the caller without a state
      // change.
      InputStream in = context.openFileInput(filename);
      try {
        byte[] buffer = new byte[8192];
        for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
      } finally {
        in.close();
      }
      // A cancelled load returns with state CANCELLED and the previous playlist unchanged.
      if (isCancelled()) {
        return;
      }
      state = LoaderState.DECODING;
      try {
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        List<Track> tracks = new ArrayList<>();
        // A missing "tracks" key gives null, which the loop treats as no tracks.
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
          // A track without "file" throws JSONException, which fails the whole load.
          JSONObject track = array.getJSONObject(i);
          tracks.add(new Track(track.getString("file"), track.optString("title"),
              track.optString("description"), track.optString("trackType")));
        }
        // A missing timestamp reads as 0, which PlaylistManager then finds stale whenever a
        // positive max age applies.
        timestamp = json.optLong("timestamp");
        playlist = new Playlist(json.getString("id"), json.optString("title"),
            json.optString("basePath"), json.optString("imageUrl"),
            json.optString("description"), json.optString("category"), tracks);
        // A cancel that arrives during decoding keeps CANCELLED even though the playlist has
        // already been replaced.
        if (!isCancelled()) {
          state = LoaderState.DONE;
        }
      }
      catch (JSONException e) {
        // The exception comes before the playlist is assigned, so a failed decode keeps the
        // previous playlist.
        state = LoaderState.FAILED;
      }
    }

    /** Writes the playlist with the current time as its timestamp. */
    public void save(Context context, String filename) throws IOException {
      // Updated before writing, so the timestamp changes even if the write then fails.
      timestamp = System.currentTimeMillis();
      String text;
      try {
        JSONArray tracks = new JSONArray();
        // Needs a playlist, so only a loader built with the Playlist constructor can save.
        for (Track track : playlist.tracks) {
          tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
              .put("description", track.description).put("trackType", track.trackType));
        }
        // A null field is left out of the JSON, and load then reads it back as "". toString(2)
        // indents the file by two spaces.
        text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
            .put("title", playlist.title).put("basePath", playlist.basePath)
            .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
            .put("category", playlist.category).put("tracks", tracks).toString(2);
      }
      catch (JSONException e) {
        throw new IOException(e);
      }
      // MODE_PRIVATE replaces any existing file of that name.
      OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
    }
  }

  /** Builds a playlist from string arrays of track fields. */
  public static class PlaylistExpander {
    public enum ExpanderState { DOWNLOADING, DECODING, DONE, CANCELLED }

    /**
     * Null until addTracks runs; only cancel or addTracks change it.
     */
    public volatile ExpanderState state;
    /**
     * The four public fields are copied by build, so set them before calling it.
     */
    public String basePath;
    public String imageUrl;
    public String description;
    public String category;
    private final String id;
    private final String title;
    /**
     * Grows with each addTracks call and is never cleared.
     */
    private final List<Track> tracks = new ArrayList<>();

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /** Adds one track for each file; the other arrays hold the same number of entries. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      // The arrays are indexed by the files index, so, for example, three files and two titles
      // throw ArrayIndexOutOfBoundsException at i = 2.
      state = ExpanderState.DECODING;
      // A cancel stops adding, and the tracks added so far stay.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      if (!isCancelled()) {
        state = ExpanderState.DONE;
      }
      return this;
    }

    public Playlist build() {
      // Works in any state, so a cancelled expander still builds from its partial list.
      return new Playlist(id, title, basePath, imageUrl, description, category, tracks);
    }

    public void cancel() {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }
  }
}
