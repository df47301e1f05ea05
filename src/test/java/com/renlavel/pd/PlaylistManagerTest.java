/*
 * Drives the PlaylistManager service from the test thread by calling onHandleIntent directly, then
 * idles the main looper so its local broadcasts land in the harness's received list. Each test
 * first clears the static current playlist, because it is shared across tests. Together the tests
 * cover loading, each reason a load fails, expanding with a save, saving, cancelling, and the
 * status queries that read the stored status.
 */
package com.renlavel.pd;

import static com.renlavel.pd.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

public class PlaylistManagerTest extends AppHarness {

  /**
   * The %d slot takes the timestamp: 0 loads as FRESH, while a time two days before now is refused
   * as STALE.
   */
  static final String PLAYLIST = "{\"timestamp\": %d, \"id\": \"morning\", \"title\": \"Morning\","
      + " \"basePath\": \"http://127.0.0.1:8000/\", \"category\": \"news\","
      + " \"tracks\": [{\"file\": \"one.mp3\", \"title\": \"One\", \"trackType\": \"audio\"}]}";

  PlaylistManager service;

  @Before
  public void start() {
    service = Robolectric.buildService(PlaylistManager.class).create().get();
    setCurrentPlaylist(null);
  }

  void write(String filename, String text) throws Exception {
    try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  /** Handles the intent as the worker thread would, and returns the broadcast it gave. */
  Intent handle(Intent intent) {
    // Clearing first and then asserting exactly one broadcast means a handler that sends none, or
    // more than one, fails here.
    received.clear();
    service.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, received.size());
    return received.get(0);
  }

  Intent intent(String action, String filename) {
    return new Intent(action).putExtra(EXTRA_FILENAME, filename);
  }

  /** Writes a playlist file by hand and loads it. */
  Intent loadMorning() throws Exception {
    write("morning.json", String.format(PLAYLIST, 0));
    return handle(createLoadIntent(app, "morning.json"));
  }

  @Test
  public void loadReadsAHandWrittenFile() throws Exception {
    Intent loaded = loadMorning();
    assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
    assertEquals("morning.json", loaded.getStringExtra(EXTRA_FILENAME));
    assertEquals("morning", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
    Playlist playlist = getCurrentPlaylist();
    assertEquals("Morning", playlist.title);
    assertEquals("news", playlist.category);
    assertEquals("one.mp3", playlist.tracks.get(0).file);
    assertEquals("audio", playlist.tracks.get(0).trackType);
    // A load also passes the same Playlist object to AudioService, not a copy.
    assertSame(playlist, AudioService.playlist);
    assertEquals(PlaylistStatus.FRESH, readStatus(service));
  }

  @Test
  public void loadFailuresTellTheirStatus() throws Exception {
    Intent missing = handle(createLoadIntent(app, "missing.json"));
    assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
    assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

    // 2 * 86400000 ms is two days, so this file's timestamp falls 48 hours before the current
    // time.
    write("old.json", String.format(PLAYLIST, System.currentTimeMillis() - 2 * 86400000L));
    // This is built by hand instead of with createLoadIntent, which shows that a bare action plus
    // filename extra is enough for a load.
    Intent stale = handle(intent(ACTION_LOAD_PLAYLIST, "old.json"));
    assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
    assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

    write("bad.json", "not json");
    Intent bad = handle(createLoadIntent(app, "bad.json"));
    assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, bad.getAction());
    assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA_STATUS));

    // An empty filename gives BROADCAST_ERROR rather than NOT_LOADED, yet its status is still
    // ERROR_LOADING.
    Intent empty = handle(createLoadIntent(app, ""));
    assertEquals(BROADCAST_ERROR, empty.getAction());
    assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA_STATUS));
  }

  @Test
  public void expandAddsTheTracksAndSavesThem() throws Exception {
    loadMorning();
    // This is called directly, not through handle, because an expand with a save sends two
    // broadcasts, expanded then saved, and handle allows only one.
    received.clear();
    service.onHandleIntent(intent(ACTION_EXPAND_PLAYLIST, "expanded.json")
        .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
        .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
    assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(1).getAction());
    Playlist expanded = getCurrentPlaylist();
    assertEquals("track2.mp3", expanded.tracks.get(1).file);
    // The expanded playlist keeps the base path of the playlist loaded before it.
    assertEquals("http://127.0.0.1:8000/", expanded.basePath);
    assertSame(expanded, AudioService.playlist);

    // Clearing the playlist before the reload proves that the tracks come from expanded.json and
    // not from memory.
    setCurrentPlaylist(null);
    handle(createLoadIntent(app, "expanded.json"));
    assertEquals("Track 2", getCurrentPlaylist().tracks.get(1).title);
    // After expanding, the playlist from loadMorning has exactly two tracks, with track2.mp3
    // titled "Track 2" at index 1.
    assertEquals(2, getCurrentPlaylist().tracks.size());

    setCurrentPlaylist(null);
    // With no filename and no current playlist, the expand fails with ERROR_EXPANDING.
    Intent none = handle(new Intent(ACTION_EXPAND_PLAYLIST));
    assertEquals(BROADCAST_ERROR, none.getAction());
    assertEquals("ERROR_EXPANDING", none.getStringExtra(EXTRA_STATUS));
  }

  @Test
  public void saveNeedsAFilename() throws Exception {
    loadMorning();
    assertEquals(BROADCAST_PLAYLIST_SAVED, handle(intent(ACTION_SAVE_PLAYLIST, "copy.json")).getAction());
    handle(createLoadIntent(app, "copy.json"));
    assertEquals("one.mp3", getCurrentPlaylist().tracks.get(0).file);

    // Without EXTRA_FILENAME the save broadcasts an error, and ERROR_SAVING is also written as the
    // stored status.
    Intent unnamed = handle(new Intent(ACTION_SAVE_PLAYLIST));
    assertEquals(BROADCAST_ERROR, unnamed.getAction());
    assertEquals("ERROR_SAVING", unnamed.getStringExtra(EXTRA_STATUS));
    assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(service));
  }

  @Test
  public void cancelEndsARunningLoad() throws Exception {
    // The cancel goes through onStartCommand, which acts before any worker runs, so the load after
    // it broadcasts CANCELLED_LOADING instead of loading.
    service.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
    Intent cancelled = loadMorning();
    assertEquals(BROADCAST_ERROR, cancelled.getAction());
    assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA_STATUS));
  }

  @Test
  public void statusQueriesFollowTheStoredStatus() {
    // The status queries read the STATUS string from this preference file, so writing it here sets
    // what they answer.
    app.getSharedPreferences("com.renlavel.pd.Audioplayer_1588136594_f42f84af68.PlaylistManager",
        Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
    assertTrue(isLoadingOrExpanding(service) && isExpanding(service) && isSavingOrExpanding(service));
    app.getSharedPreferences("com.renlavel.pd.Audioplayer_1588136594_f42f84af68.PlaylistManager",
        Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
    // SAVING counts for isSavingOrExpanding only; EXPANDING makes all three queries true.
    assertFalse(isLoadingOrExpanding(service) || isExpanding(service));
    assertTrue(isSavingOrExpanding(service));
  }
}
