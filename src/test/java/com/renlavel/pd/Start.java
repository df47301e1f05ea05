/*
 * Runs the app's start flow under Robolectric: it copies a playlist file into app storage, starts
 * the cache and playlist services, runs them, and prints each local broadcast they sent.
 */
package com.renlavel.pd;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start, with Robolectric playing Android (not a test; the README tells how to run it).
 * It copies the playlist file -Dplaylist into the app's files folder, starts AudioCacheService
 * with a DOWNLOAD of -Durl and the playlist service with a LOAD of that file, runs each service
 * that they start in turn, and prints every local broadcast they send.
 */
public class Start extends AppHarness {

  @Test
  public void start() throws Exception {
    // With no -Dplaylist property, the File constructor receives null and throws, so the run stops
    // here.
    File playlist = new File(System.getProperty("playlist"));
    Files.copy(playlist.toPath(), app.getFileStreamPath(playlist.getName()).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    Robolectric.buildService(AudioCacheService.class,
        new Intent("com.renlavel.pd.AudioCache.action.DOWNLOAD")
            .putExtra("com.renlavel.pd.extra.FROM_URI", System.getProperty("url")))
        .create().startCommand(0, 1);
    // startService only queues the intent; runStartedServices then runs that service and any other
    // started service in turn.
    app.startService(PlaylistManager.createLoadIntent(app, playlist.getName()));
    runStartedServices();
    for (Intent intent : received) {
      System.out.println(intent.getAction() + " " + intent.getExtras());
    }
  }
}
