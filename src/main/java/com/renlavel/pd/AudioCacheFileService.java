/*
 * Keeps one lock, the unfinished list, between the main thread and the worker thread.
 * onStartCommand adds each intent to the list before the base class queues it. onHandleIntent runs
 * handle() outside the lock, then removes the intent and broadcasts only if stopped is still
 * false. onDestroy sets stopped and cancels the rest, all under that lock. So the worker either
 * removes an intent before onDestroy sees it, or finds stopped set and sends nothing, and an
 * intent never gets both a result and CANCELLED.
 */
package com.renlavel.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the services that save, load and update audio cache files for AudioCacheService. Each
 * intent is handled on the worker thread and ends in one local broadcast named by handle(), which
 * carries the request's extras. Intents that are not done when the service is stopped end in
 * CANCELLED instead.
 */
abstract class AudioCacheFileService extends IntentService {

    /**
     * Gives every outcome name a common start: for the name "AudioCacheSaver" and the result
     * "SAVED", the action is "com.renlavel.pd.AudioCacheSaver.broadcast.SAVED".
     */
    private final String broadcastPrefix;
    private final boolean foreground;

    /** Started and not yet done; guarded by itself. */
    private final List<Intent> unfinished = new ArrayList<>();
    /**
     * Volatile so the unlocked early check sees onDestroy's write; the check that decides is
     * repeated under the lock.
     */
    private volatile boolean stopped;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = "com.renlavel.pd." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /** Does the intent's work and returns the name of the broadcast that tells its outcome. */
    abstract String handle(Intent request);

    @Override
    public void onCreate() {
        super.onCreate();
        if (this.foreground) {
            // Started through startForegroundService, on the channel that AudioCacheService creates.
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this.unfinished) {
            this.unfinished.add(intent);
        }
        // The intent is recorded before it is queued, so onDestroy can cancel it even if the
        // worker never reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || this.stopped) {
            return;
        }
        // Runs outside the lock, so slow file work never holds up onStartCommand or onDestroy.
        String name = handle(request);
        synchronized (this.unfinished) {
            // Already told CANCELLED by onDestroy
            if (this.stopped) {
                return;
            }
            // Removes the same Intent object that onStartCommand added.
            this.unfinished.remove(request);
        }
        // Sent after the lock is released, so receivers run without holding it.
        broadcast(name, request);
    }

    @Override
    public void onDestroy() {
        synchronized (this.unfinished) {
            // Set inside the lock, so a worker that reaches its locked check afterwards returns
            // without broadcasting.
            this.stopped = true;
            for (Intent request : this.unfinished) {
                broadcast("CANCELLED", request);
            }
            this.unfinished.clear();
        }
        super.onDestroy();
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(this.broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets receivers match the outcome to the request, for
        // example by its FILENAME.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
