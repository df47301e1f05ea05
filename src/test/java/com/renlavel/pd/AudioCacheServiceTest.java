/*
 * Tests the audio cache service end to end against a local HTTP server on a free port. The server
 * serves audio, an HTML page, a 404 for paths containing "missing", and a body held half sent for
 * paths containing "slow" until a latch is released. Each test sends the service DOWNLOAD, DELETE
 * or state commands and runs the FileDownloader and cache-file services it queues. It then checks
 * broadcasts, files on disk, cache state, notifications and foreground status. The latch is
 * released after every test as well, so a blocked handler thread can finish before the server
 * stops.
 */
package com.renlavel.pd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AudioCacheServiceTest extends AppHarness {

  /**
   * Downloads are compared byte for byte, and the slow path sends this body twice, so its length
   * sets both progress numbers checked later.
   */
  static final byte[] SONG = "ID3 some audio bytes".getBytes();
  static final String DOWNLOADED = "com.renlavel.pd.AudioCache.broadcast.DOWNLOADED";

  HttpServer server;
  /**
   * Count of one: the slow handler waits on it, and the test or stop() releases it; a second
   * countDown has no further effect.
   */
  final CountDownLatch release = new CountDownLatch(1);
  ServiceController<AudioCacheService> controller;
  AudioCacheService service;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back; backlog 0 uses the system
    // default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Paths ending in .html get an HTML content type, and htmlOrMissingPagesEndInError expects
      // such a download to end in an error.
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      if (path.contains("missing")) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      } else if (path.contains("slow")) {
        // Sends half of the body, and the rest once released.
        exchange.sendResponseHeaders(200, SONG.length * 2);
        OutputStream body = exchange.getResponseBody();
        body.write(SONG);
        // The flush pushes the first half to the client before the handler blocks, so progress is
        // visible mid-download.
        body.flush();
        try {
          release.await();
        } catch (InterruptedException e) {
          // ends the exchange
        }
        body.write(SONG);
      } else {
        exchange.sendResponseHeaders(200, SONG.length);
        exchange.getResponseBody().write(SONG);
      }
      // Closing ends the exchange on every branch, including the 404 and an interrupted slow body.
      exchange.close();
    });
    server.start();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  @After
  public void stop() {
    release.countDown();
    server.stop(0);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  Intent download(String url) {
    return new Intent("com.renlavel.pd.AudioCache.action.DOWNLOAD")
        .putExtra("com.renlavel.pd.extra.FROM_URI", url);
  }

  /**
   * Runs the download and all the work it queues, then returns the path the DOWNLOADED broadcast
   * reports; if no download ended, last() returns null and getStringExtra throws.
   */
  String downloadAndRun(String url) throws Exception {
    service.onStartCommand(download(url), 0, 1);
    runStartedServices();
    return last(DOWNLOADED).getStringExtra("com.renlavel.pd.extra.TO_PATH");
  }

  @Test
  public void downloadCachesTheFileShowsProgressAndAutoplays() throws Exception {
    String url = url("/a/song.mp3");
    // An immutable pending broadcast whose action "play" is later looked for among the app's sent
    // broadcasts, showing that autoplay fired it.
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    service.onStartCommand(download(url)
        .putExtra("com.renlavel.pd.extra.AUTOPLAY", true)
        .putExtra("com.renlavel.pd.extra.AUTOPLAY_INTENT", play), 0, 1);
    // Taken by hand rather than through runStartedServices, so foreground state can be checked
    // while the download is still pending.
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
    // The service stays in the foreground while a download is outstanding.
    assertFalse(shadowOf(service).isForegroundStopped());
    ServiceController<? extends Service> downloader = startService(request);
    waitFor(() -> last(DOWNLOADED) != null);
    downloader.destroy();

    assertNotNull(last("com.renlavel.pd.AudioCache.broadcast.DOWNLOADING"));
    String path = last(DOWNLOADED).getStringExtra("com.renlavel.pd.extra.TO_PATH");
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertTrue(service.isCached(url));
    assertEquals(path, service.getPath(url));
    assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
    // The first broadcast sent through the app context is the autoplay intent.
    assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    // The notification goes with the last download.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(notification());
  }

  /**
   * Looks up the download notification by its fixed id; it is null once cancelled.
   */
  Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification);
  }

  @Test
  public void twoUrlsOfOneNameGiveTwoFiles() throws Exception {
    String first = downloadAndRun(url("/a/song.mp3"));
    String second = downloadAndRun(url("/b/song.mp3"));
    // Both URLs end in song.mp3, so the target path has to depend on more than the last path
    // segment.
    assertNotEquals(first, second);
    assertTrue(new File(first).exists() && new File(second).exists());
    assertTrue(service.isCached(url("/a/song.mp3")) && service.isCached(url("/b/song.mp3")));
  }

  @Test
  public void cachedUrlIsNotDownloadedAgainUnlessOverwritten() throws Exception {
    String url = url("/song.mp3");
    String path = downloadAndRun(url);
    service.onStartCommand(download(url), 0, 1);
    // One idle is enough, because an already cached URL is answered without starting a downloader.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(path, last("com.renlavel.pd.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.renlavel.pd.extra.TO_PATH"));
    assertNull(shadowOf(app).getNextStartedService());
    // With no download pending, the service leaves the foreground again.
    assertTrue(shadowOf(service).isForegroundStopped());

    received.clear();
    // OVERWRITE forces a new download of a URL that is already cached.
    service.onStartCommand(download(url).putExtra("com.renlavel.pd.extra.OVERWRITE", true), 0, 1);
    runStartedServices();
    assertNotNull(last(DOWNLOADED));
  }

  @Test
  public void htmlOrMissingPagesEndInError() throws Exception {
    for (String url : new String[] {url("/page.html"), url("/missing.mp3")}) {
      received.clear();
      service.onStartCommand(download(url), 0, 1);
      runStartedServices();
      assertNotNull(url, last("com.renlavel.pd.AudioCache.broadcast.ERROR"));
      assertEquals(url, CacheItem.State.ERROR, service.getItem(url).state);
      // Even after an error the service still reports a path for the URL, and no file is left
      // there.
      assertFalse(new File(service.getPath(url)).exists());
    }
  }

  @Test
  public void existingFileIsKeptWithoutOverwrite() throws Exception {
    // A file that already exists, with known contents, shows whether FileDownloader writes over
    // it.
    File file = File.createTempFile("kept", ".mp3");
    Files.write(file.toPath(), "old".getBytes());
    Intent request = new Intent(app, FileDownloader.class)
        .putExtra("com.renlavel.pd.extra.FROM_URI", url("/song.mp3"))
        .putExtra("com.renlavel.pd.extra.TO_PATH", file.getPath());
    // FileDownloader is started directly, without the cache service, so its own ERROR broadcast is
    // the one checked.
    runStartedServicesFor(request);
    assertNotNull(last("com.renlavel.pd.FileDownloader.broadcast.ERROR"));
    assertEquals("old", new String(Files.readAllBytes(file.toPath())));

    // The same intent with OVERWRITE replaces the old contents with the served bytes.
    request.putExtra("com.renlavel.pd.extra.OVERWRITE", true);
    runStartedServicesFor(request);
    assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
  }

  void runStartedServicesFor(Intent request) throws Exception {
    app.startService(request);
    runStartedServices();
  }

  @Test
  public void stoppedDownloadShowsProgressThenIsCancelled() throws Exception {
    String url = url("/slow.mp3");
    service.onStartCommand(download(url), 0, 1);
    ServiceController<? extends Service> downloader = startService(shadowOf(app).getNextStartedService());
    waitFor(() -> last("com.renlavel.pd.FileDownloader.broadcast.PROGRESS") != null);
    // Progress is SONG.length of SONG.length * 2, because the slow handler has sent one copy of
    // the two it announced.
    assertEquals(SONG.length, notification().extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(SONG.length * 2, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    // Destroying the downloader while the body is half sent is what stops this download.
    downloader.destroy();
    // Releasing the latch lets the blocked server handler finish the exchange.
    release.countDown();
    waitFor(() -> service.getItem(url).state == CacheItem.State.CANCELLED);
    assertFalse(new File(service.getPath(url)).exists());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    String url = url("/song.mp3");
    String path = downloadAndRun(url);
    service.onStartCommand(new Intent("com.renlavel.pd.AudioCache.action.DELETE")
        .putExtra("com.renlavel.pd.extra.FROM_URI", url), 0, 1);
    waitFor(() -> last("com.renlavel.pd.AudioCache.broadcast.DELETED") != null);
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(url));
  }

  @Test
  public void boundClientHearsStatusChanges() {
    @SuppressWarnings("unchecked")
    AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    final List<String> heard = new ArrayList<>();
    manager.setStatusListener((url, status) -> heard.add(url + " " + status));
    // setState both calls the listener set above and sends a local STATUS_CHANGE broadcast
    // carrying the URL and the state name.
    manager.setState("http://x/a.mp3", CacheItem.State.QUEUED);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[http://x/a.mp3 QUEUED]", heard.toString());
    Intent change = last("com.renlavel.pd.AudioCache.broadcast.STATUS_CHANGE");
    assertEquals("QUEUED", change.getStringExtra("com.renlavel.pd.extra.STATUS"));
    assertEquals("http://x/a.mp3", change.getStringExtra("com.renlavel.pd.extra.FILE"));
  }

  @Test
  public void leastRecentlyUsedItemIsDroppedBeyondTheLimit() throws Exception {
    String url = url("/song.mp3");
    String path = downloadAndRun(url);
    // Adding defaultCacheSize() new items puts the count one past the limit, so the least recently
    // used item, the downloaded song, is dropped along with its file.
    for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
      service.setState("http://x/" + i, CacheItem.State.READY);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // Dropping the item deletes its file and broadcasts DELETED with the URL in FROM_URI.
    assertFalse(new File(path).exists());
    assertEquals(url, last("com.renlavel.pd.AudioCache.broadcast.DELETED").getStringExtra("com.renlavel.pd.extra.FROM_URI"));
    assertFalse(service.hasItem(url));
  }

  // Cache files (AudioCacheSaver, AudioCacheUpdater) fed by downloads

  @Test
  public void lastDownloadSavesTheChangedCacheFile() throws Exception {
    // Switching to cache file auto before downloading makes the finished download the change that
    // gets saved there.
    AudioCacheService.putCache("auto", null);
    service.switchCache("auto", false);
    String url = url("/song.mp3");
    downloadAndRun(url);
    // No SAVE_CACHE was sent; the save follows the last download because the cache changed.
    assertEquals("auto", last("com.renlavel.pd.AudioCache.broadcast.SAVED").getStringExtra("com.renlavel.pd.extra.FILENAME"));
    assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("auto")).isCached(url));
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
    AudioCacheService.putCache("a", null);
    AudioCacheService.putCache("b", null);
    // The download is requested while b is current, and the switch to a happens before the
    // downloader runs, so the result must still go to b.
    service.switchCache("b", false);
    String url = url("/song.mp3");
    service.onStartCommand(download(url), 0, 1);
    service.switchCache("a", false);
    runStartedServices();
    assertEquals(url, last(DOWNLOADED).getStringExtra("com.renlavel.pd.extra.FROM_URI"));
    // File b on disk records the URL, while the current cache a does not know it.
    assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("b")).isCached(url));
    assertFalse(service.isCached(url));
  }
}
