/*
 * Tests how the audio cache service writes its cache map to app files and reads it back. The cases
 * cover saving, skipping a save when nothing changed, loading a file while edits go on, and
 * holding a load back behind a pending save. They also cover reporting a missing file, and merging
 * then deleting an older file. Each test issues commands to the service directly, drains the
 * services it started, and checks broadcasts and file contents read back through AudioCacheMap.
 */
package com.renlavel.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AudioCacheFilesTest extends AppHarness {

  static final String URL = "http://127.0.0.1:1/song.mp3";

  ServiceController<AudioCacheService> controller;
  AudioCacheService service;

  @Before
  public void start() {
    // A new process: no cache file is in memory yet.
    for (String filename : new String[] {"a", "b", "nofile"}) {
      AudioCacheService.putCache(filename, null);
    }
    // The service is only created here; each test drives it through onStartCommand or switchCache
    // itself.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  String filenameOf(String action) {
    return last(action).getStringExtra("com.renlavel.pd.extra.FILENAME");
  }

  AudioCacheMap file(String filename) throws Exception {
    return AudioCacheMap.readFrom(app.getFileStreamPath(filename));
  }

  AudioCacheService bind() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    @SuppressWarnings("unchecked")
    ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
    return binder.getService();
  }

  void saveAsA() throws Exception {
    // The path, flag and DOWNLOADED state set here are what the checks after saving read back from
    // file a through isCached and getPath.
    service.currentCache.setPath(URL, "/music/song.mp3");
    service.setItemFlag(URL, true);
    service.setState(URL, CacheItem.State.DOWNLOADED);
    service.onStartCommand(new Intent("com.renlavel.pd.AudioCache.action.SAVE_CACHE")
        .putExtra("com.renlavel.pd.extra.FILENAME", "a"), 0, 1);
    // SAVE_CACHE only queues the saving service; nothing is on disk until runStartedServices runs
    // it.
    runStartedServices();
  }

  @Test
  public void saveWritesTheFileOnlyWhenChanged() throws Exception {
    saveAsA();
    assertEquals("a", filenameOf("com.renlavel.pd.AudioCache.broadcast.SAVED"));
    assertTrue(file("a").isCached(URL));
    assertEquals("/music/song.mp3", file("a").getPath(URL));

    service.onStartCommand(new Intent("com.renlavel.pd.AudioCache.action.SAVE_CACHE")
        .putExtra("com.renlavel.pd.extra.FILENAME", "a")
        .putExtra("com.renlavel.pd.extra.ONLY_IF_CHANGED", true), 0, 1);
    // With ONLY_IF_CHANGED and no edit since the last save, no saving service is queued, so the
    // started-service queue stays empty.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void openingAFileLoadsItAndKeepsChangesMadeMeanwhile() throws Exception {
    saveAsA();
    controller.destroy();
    // Clearing the in-memory copy of a makes the newly bound service read the file from disk
    // rather than reuse the map saved above.
    AudioCacheService.putCache("a", null);

    AudioCacheService opened = bind();
    // The QUEUED state is set after switchCache but before the load runs, so the check below shows
    // the load keeps edits made while it was pending.
    opened.switchCache("a", false);
    opened.setState("http://x/new.mp3", CacheItem.State.QUEUED);
    runStartedServices();
    assertEquals("a", filenameOf("com.renlavel.pd.AudioCache.broadcast.LOADED"));
    assertTrue(opened.isCached(URL));
    assertEquals("/music/song.mp3", opened.getPath(URL));
    assertEquals(CacheItem.State.QUEUED, opened.getItem("http://x/new.mp3").state);

    // A load of the file being saved waits for the save.
    received.clear();
    // Neither command names a file, so both act on the current file a, as the SAVED and LOADED
    // broadcasts show.
    opened.onStartCommand(new Intent("com.renlavel.pd.AudioCache.action.SAVE_CACHE"), 0, 1);
    opened.onStartCommand(new Intent("com.renlavel.pd.AudioCache.action.LOAD_CACHE"), 0, 1);
    Intent save = shadowOf(app).getNextStartedService();
    // Only the save is queued at this point; the load is held back until the save has run.
    assertNull(shadowOf(app).peekNextStartedService());
    // Starting the taken save intent again puts it back on the queue, so runStartedServices runs
    // it and then the load that was waiting.
    app.startService(save);
    runStartedServices();
    assertEquals("a", filenameOf("com.renlavel.pd.AudioCache.broadcast.SAVED"));
    assertEquals("a", filenameOf("com.renlavel.pd.AudioCache.broadcast.LOADED"));

    // nofile was never written, so loading it ends in an ERROR broadcast.
    opened.switchCache("nofile", false);
    runStartedServices();
    assertNotNull(last("com.renlavel.pd.AudioCache.broadcast.ERROR"));
  }

  @Test
  public void mergeAndDeleteJoinsAnOldFile() throws Exception {
    // The map is written straight to file b without the service, so only the loader can bring its
    // entry into memory.
    AudioCacheMap old = new AudioCacheMap(10, null);
    old.setFlag("http://x/old.mp3", true);
    old.writeTo(app.getFileStreamPath("b"));
    app.startService(new Intent(app, AudioCacheLoader.class)
        .putExtra("com.renlavel.pd.extra.FILENAME", "b")
        .putExtra("com.renlavel.pd.extra.MERGE_AND_DELETE", true));
    runStartedServices();
    assertEquals("b", filenameOf("com.renlavel.pd.AudioCache.broadcast.LOADED"));
    assertTrue(service.isCached("http://x/old.mp3"));
    // The file may be deleted after LOADED is broadcast, so its removal is polled rather than
    // checked once.
    waitFor(() -> !app.getFileStreamPath("b").exists());
    // After the merge and delete, the service's preferences hold notfound_b as true.
    assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_b", false));
  }
}
