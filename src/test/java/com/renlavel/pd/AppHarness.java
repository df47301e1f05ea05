/*
 * Base class for Robolectric service tests. Before each test it resets the local broadcast manager
 * and registers one receiver that appends every known app broadcast to a shared list, which last()
 * searches from newest to oldest. runStartedServices drains the shadow application's queue of
 * started-service intents. It builds and starts each service through Robolectric and idles the
 * main looper until the service stops itself, then destroys it. Subclasses call these helpers
 * after issuing commands, so work that one service queues for another is run as well.
 */
package com.renlavel.pd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays Android for the app's services: records every local broadcast they send, and runs each
 * service that the app starts, which Robolectric does not do by itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

  /**
   * The filter gets every pairing of these senders with these names under the package prefix, 5 ×
   * 11 = 55 actions, so any of them is recorded whether or not that sender ever uses it.
   */
  private static final String[] SENDERS = {
      "AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"};
  private static final String[] NAMES = {
      "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE",
      "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"};

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Synchronized so the add in onReceive and the indexed walk in last() do not interleave; last()
   * holds the list's lock for its whole loop.
   */
  final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

  @Before
  public void listen() throws Exception {
    // The broadcast manager is a process-wide singleton: each test starts with a new one.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    // Clearing the static field makes getInstance build a new manager, so receivers registered by
    // an earlier test hear nothing and record nothing.
    instance.set(null, null);
    IntentFilter filter = new IntentFilter();
    // An intent only matches a filter that lists all of its categories, so adding CATEGORY_DEFAULT
    // lets broadcasts carrying that category through too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String sender : SENDERS) {
      for (String name : NAMES) {
        filter.addAction("com.renlavel.pd." + sender + ".broadcast." + name);
      }
    }
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    filter.addAction(PlaylistManager.BROADCAST_ERROR);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** Idles the main looper until the condition holds, while other threads work. */
  void waitFor(Callable<Boolean> condition) throws Exception {
    // Ten-second limit; the condition is checked before the limit, so a condition that is already
    // true returns after a single idle.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Idling runs the work posted to the main looper, such as queued broadcast deliveries, which
      // would not otherwise run here.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      // Fails with "timed out" once ten seconds pass without the condition holding; the 10 ms
      // sleep gives worker threads time between checks.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** Creates and starts the service that the intent names. */
  ServiceController<? extends Service> startService(Intent intent) throws Exception {
    Class<? extends Service> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    // The intent passed to buildService is the one delivered by startCommand, with flags 0 and
    // start id 1.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  /** Runs each service that the app starts, in turn and to its end, until none is left. */
  void runStartedServices() throws Exception {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      // getNextStartedService removes the intent from the queue, so each request runs once;
      // services started meanwhile are queued and taken by later rounds.
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      final ServiceController<? extends Service> controller = startService(intent);
      // An IntentService stops itself once its work is done.
      waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
      // Destroying only after the service has stopped runs onDestroy before the next queued intent
      // is taken.
      controller.destroy();
    }
  }

  /** The last broadcast received with the action, or null. */
  Intent last(String action) {
    synchronized (received) {
      for (int i = received.size() - 1; i >= 0; i--) {
        if (action.equals(received.get(i).getAction())) {
          return received.get(i);
        }
      }
    }
    return null;
  }
}
