/*
 * Keeps one in-memory audio cache map as the current cache, starts downloads of audio URIs into
 * files, and saves or loads cache maps by filename through helper services, with every exchange
 * carried by local broadcasts. A download starts in startDownload, and its replies come back to
 * FileDownloaderReceiver, which updates item states and rebroadcasts them under this service's own
 * action names. Only one save and one load are tracked at a time, in savingFilename and
 * loadingFilename; a load asked for during a save of the same file waits in queuedFilename. Any
 * change after the last confirmed save triggers a save when the last tracked download ends or the
 * service is destroyed. onCreate must run before any broadcast method, because it sets the
 * broadcaster they use.
 */
package com.renlavel.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the binder from onBind and call the AudioCacheManager
 * methods directly; other components drive it with action intents handled in onStartCommand. All
 * state below is read and written by those methods and by the four inner receivers.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Name under which the current map is registered in cachesByName, and the name stamped on each
     * download intent, so replies can be matched to it. While it is empty, saveIfChanged does
     * nothing, because startSaving ignores empty names.
     */
    String currentFilename = "";

    /**
     * Set in onCreate; every broadcast method and the receivers' registration use it, so none of
     * them may run earlier.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set back to
     * null in onDestroy; the null checks stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * lastChangeTime is set when an item state changes or a load finishes; lastSaveTime only when
     * the saver confirms the file in savingFilename. Both hold System.currentTimeMillis values.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the file whose save is in flight, or empty when there is none; startSaving drops a
     * repeat request for this name until the saver replies.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight, or empty; loadCache ignores a repeat request for
     * it, and loader replies are matched against it.
     */
    private String loadingFilename;
    /**
     * Load that waits for a save of the same file; the saver receiver starts it when the save
     * ends, whether it ends as SAVED, CANCELLED or ERROR.
     */
    private String queuedFilename = "";

    /**
     * URIs with a download started here or reported as downloading. The set is created lazily and
     * set back to null once emptied, so null means none pending; duplicates collapse to one entry.
     */
    private Set<String> pendingUrls;

    /**
     * Static, so the registry outlives a service instance and is shared with any code calling
     * putCache or getCache. It is created lazily on the first put of a non-empty name.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Raised by showForegroundNotification, and lowered by hideForegroundNotification when a
     * pending download ends or a call starts none. hideForegroundNotification clamps it at 0, and
     * at 0 saves the cache if changed and stops the foreground state.
     */
    private int activeDownloadCount;

    /**
     * notificationManager posts the progress updates; the builder is kept so each update changes
     * the same notification content.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Single outside listener, told of each status change after the STATUS_CHANGE broadcast is
     * sent; a later setStatusListener call replaces it.
     */
    private AudioCacheManager.StatusListener externalListener;

    /** getNotificationBuilder creates or reuses a NotificationCompat.Builder to show progress of current downloads */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is built once and mutated by later calls, so each build carries the last
        // text and progress set on it; startDownload clears the text, and progress updates set
        // both. The channel id matches the channel created in onCreate on Android 8.0 and later.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    /**
     * Each call raises the count and posts under the same notification id, so several downloads
     * share one notification that is replaced, not stacked.
     */
    private void showForegroundNotification(Notification notification)
    {
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    private void hideForegroundNotification()
    {
        this.activeDownloadCount--;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            // Saving here means state changes from a batch of downloads are persisted once, when
            // the last tracked one finishes, rather than after each download.
            this.saveIfChanged();
            stopForeground(true);
        }
    }
    private void addPendingUrl(String url)
    {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }
    /**
     * Null-safe: a null URI or a set that was never created both give false.
     */
    boolean isPending(String fromUri)
    {
        return (this.pendingUrls != null && fromUri != null && this.pendingUrls.contains(fromUri));
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Delete callback handed to each cache map owned here: a successful result is broadcast as
     * DELETED with the URI and path, a failed one as ERROR with a localized message naming the
     * path.
     */
    private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                /* send error */
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in text order, so cacheListener above is already set when this map is
     * built; moving this line above it would pass null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.cacheListener);

    /**
     * A null or empty filename is ignored; a null cache removes the entry for that name, any other
     * cache replaces it.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                }
                else {
                    cachesByName.remove(filename);
                }
            }
        }
    }
    /**
     * Gives null for an empty name, before the registry exists, or when no map was put under that
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return (cachesByName != null ? cachesByName.get(filename) : null);
        }
        return null;
    }
    /**
     * Records a "notfound_" plus filename flag set to true in this class's private preferences;
     * apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, a change at 1000 and a confirmed save at 900 give true; after a save confirmed
     * at 1200 the result is false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            this.startSaving(this.currentFilename, this.currentCache);
        }
    }
    /**
     * Unlike saveIfChanged, this starts a save whether or not anything changed, and under any
     * given name.
     */
    void saveCache(String filename) {
        this.startSaving(filename, this.currentCache);
    }
    /**
     * The saver intent carries only the filename, so the map is registered under that name first.
     * A request for the name already being saved is dropped, not queued; a request for another
     * name replaces savingFilename, so replies for the earlier file no longer match. ContextCompat
     * starts it as a foreground service on Android 8.0 and later, and as a plain service before.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(this.savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(filename, cache);
                    intent.putExtra("com.renlavel.pd.extra.FILENAME", filename);
                    this.savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request for the file already loading is ignored, and a request for the file
            // being saved waits for the save. The loader is started as an ordinary service, not a
            // foreground one.
            if (filename.equals(this.savingFilename)) {
                this.queuedFilename = filename;
            }
            else if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renlavel.pd.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                if (filename.equals(this.queuedFilename)) {
                    this.queuedFilename = "";
                }
            }
        }
    }
    /**
     * The broadcast methods all use the default category and local delivery only, so only
     * receivers registered with this process's LocalBroadcastManager get them.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.FROM_URI", fromUri);
        intent.putExtra("com.renlavel.pd.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.FROM_URI", fromUri);
        intent.putExtra("com.renlavel.pd.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.FROM_URI", fromUri);
        intent.putExtra("com.renlavel.pd.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.FROM_URI", fromUri);
        intent.putExtra("com.renlavel.pd.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Shares the ERROR action with broadcastErrorMessage but carries an empty FILE extra and no
     * ERROR_MESSAGE, so listeners can tell a general error from one tied to a URI.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.renlavel.pd.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renlavel.pd.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.renlavel.pd.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /* AudioCacheManager implementation */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis(); // Cached states possibly changed.
            Intent intent = new Intent();
            intent.setAction("com.renlavel.pd.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renlavel.pd.extra.STATUS", status.name());
            intent.putExtra("com.renlavel.pd.extra.FILE", url);
            broadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * The delegating methods below give neutral results once currentCache is null after onDestroy:
     * false, an empty item, or an empty string, and the setters do nothing.
     */
    public boolean isCached(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(fromUri);
        }
        return false;
    }
    public boolean hasItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.hasItem(fromUri);
        }
        return false;
    }
    /**
     * Returns CacheItem.empty() rather than null when there is no cache, so callers need no null
     * check.
     */
    public CacheItem getItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    public String getItemName(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItemName(fromUri);
        }
        return "";
    }
    public String getCachePath() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }
    public String getPath(String fromUrl) {
        if (this.currentCache != null) {
            return this.currentCache.getPath(fromUrl);
        }
        return "";
    }
    public void setItemFlag(String fromUri, boolean flag) {
        if (this.currentCache != null) {
            this.currentCache.setFlag(fromUri, flag);
        }
    }
    public void setState(String fromUri, CacheItem.State state) {
        if (this.currentCache != null) {
            this.currentCache.setState(fromUri, state);
        }
    }
    public void setProgress(String fromUri, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(fromUri, progress);
        }
    }
    public void setProgressAndState(String fromUri, int progress, CacheItem.State state) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndState(fromUri, progress, state);
        }
    }
    /**
     * Passing null stops forwarding; the local STATUS_CHANGE broadcasts continue.
     */
    public void setStatusListener(StatusListener listener) {
        this.externalListener = listener;
    }
    /**
     * Plain download: the cached check applies, with no autoplay and no play intent.
     */
    public boolean download(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }
    /**
     * Gives true when the URI is already pending, when it is cached and its file exists, or when a
     * download is started; false when there is no cache, the URI is empty, or the device is
     * offline. For two different URIs the count reaches 2; the first DOWNLOADED lowers it to 1,
     * the second to 0, which saves if changed and leaves the foreground state.
     */
    public boolean startDownload(String fromUri, boolean forceFetch, boolean autoPlay, PendingIntent playPendingIntent) {
        boolean start = false;
        if (this.isPending(fromUri)) {
            return true;  // Already downloading
        }
        // The foreground notification is raised before any of the checks below, and each call
        // passing the pending check adds one to activeDownloadCount. A call that starts no
        // download takes that one back.
        Notification notification = getNotificationBuilder().setContentText("").build();
        this.showForegroundNotification(notification);
        if (this.currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // forceFetch skips the cached check, so the file is fetched again even when
                // present.
                boolean cached = !forceFetch && this.currentCache.isCached(fromUri);
                if (cached) {
                    // Make sure the file exists.
                    String path = this.currentCache.getPath(fromUri);
                    File f = new File(path);
                    // A cached item whose file is missing falls through to a fresh download below,
                    // if online.
                    if (f.exists()) {
                        // No need to download, but change the item to a ready state
                        this.currentCache.setState(fromUri, CacheItem.State.READY);
                        // Send broadcast already in cache notification
                        this.broadcastAlreadyInCache(fromUri, path);
                        this.hideForegroundNotification();
                        return true;
                    }
                }
                // Offline, no download and no error broadcast happen; the item state is left
                // unchanged and false is returned.
                if (Connectivity.isOnline()) {
                    // The item is marked QUEUED and given its new path before the intent is built,
                    // so the TO_PATH read back from the cache is that path; mkdirs does nothing
                    // when the directory exists.
                    this.currentCache.setState(fromUri, CacheItem.State.QUEUED);
                    File dir = new File(this.currentCache.getDirectory());
                    dir.mkdirs();
                    String path = this.currentCache.createPath(fromUri);
                    this.currentCache.setPath(fromUri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.renlavel.pd.extra.FROM_URI", fromUri);
                    intent.putExtra("com.renlavel.pd.extra.TO_PATH", this.currentCache.getPath(fromUri));
                    intent.putExtra("com.renlavel.pd.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.renlavel.pd.extra.AUTOPLAY", autoPlay);
                    // The current cache name is stamped on the request, so the receiver can tell
                    // whether a reply belongs to the cache that is current when it arrives.
                    intent.putExtra("com.renlavel.pd.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    long timestamp = System.currentTimeMillis();
                    intent.putExtra("com.renlavel.pd.extra.TIMESTAMP", timestamp);
                    if (playPendingIntent != null) {
                        intent.putExtra("com.renlavel.pd.extra.AUTOPLAY_INTENT", playPendingIntent);
                    }
                    intent.putExtra("com.renlavel.pd.extra.OVERWRITE", false);
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.renlavel.pd.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                    startService(intent);
                    // The URI becomes pending only after the downloader is started, so a second
                    // call for it now returns true without raising the count again.
                    this.addPendingUrl(fromUri);
                    start = true;
                }
            }
        }
        if (!start) {
            this.hideForegroundNotification();
        }
        return start;
    }
    /**
     * Gives true once the item is cached, even before the asynchronous file deletion ends; its
     * outcome arrives as a DELETED or ERROR broadcast. It gives false when there is no cache, the
     * URL is empty, the device is offline, or the item is not cached. An empty path still gives
     * true with nothing done.
     */
    public boolean delete(String fromUrl) {
        boolean deleted = false;
        if (this.currentCache != null) {
            if (fromUrl != null && fromUrl.length() > 0) {
                if (Connectivity.isOnline()) {
                /* Remove file */
                    if (this.currentCache.isCached(fromUrl)) {
                        final String path = this.currentCache.getPath(fromUrl);
                        deleted = true;
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // On success the item is un-flagged and set to READY
                                        // before DELETED is broadcast, so listeners see the reset
                                        // state.
                                        if (success) {
                                            currentCache.setFlag(fromUrl, false);
                                            currentCache.setState(fromUrl, CacheItem.State.READY);
                                            broadcastDeleted(fromUrl, path);
                                        } else {
                                            /* send error */
                                            broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // File does not exist; only reset the item
                                currentCache.setFlag(fromUrl, false);
                                currentCache.setState(fromUrl, CacheItem.State.READY);
                            }
                        }
                    }
                }
            }
        }
        return deleted;
    }

    /* End AudioCacheManager implementation */

    void switchCache(String newFilename, boolean mergeCacheChanges) {
        AudioCacheMap newCache = getCache(newFilename);
        if (newCache == null) {
            newCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.cacheListener);
            this.currentCache = newCache;
            newCache.statusListener = this.cacheStatusListener;
            putCache(newFilename, newCache);
            /* Load cache info from storage */
            this.loadCache(newFilename);
        }
        else {
            newCache.deleteCallback = this.cacheListener;
            newCache.statusListener = this.cacheStatusListener;
            if (mergeCacheChanges) {
                if (this.currentCache != null && newCache != this.currentCache) {
                    newCache.mergeFrom(this.currentCache);
                }
            }
            this.currentCache = newCache;
        }
        this.currentFilename = newFilename;
    }

    /**
     * Each request is routed by its action; START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not recreate the service after killing it
     * just to redeliver intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            String action = intent.getAction();
            if (action.equals("com.renlavel.pd.AudioCache.action.START")) {
                // Nothing to do
            } else if (action.equals("com.renlavel.pd.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current name; if both are empty,
                // saveCache ignores the request.
                if ((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0)) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
                // last confirmed save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.renlavel.pd.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.renlavel.pd.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0)) {
                    filename = this.currentFilename;
                }
                this.loadCache(filename);
            } else if (action.equals("com.renlavel.pd.AudioCache.action.SET_ITEM")) {
                // Nothing to do
            } else if (action.equals("com.renlavel.pd.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.FROM_URI");
                // The OVERWRITE extra is passed as forceFetch, so a true value downloads again
                // even when cached.
                boolean overwrite = intent.getBooleanExtra("com.renlavel.pd.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.renlavel.pd.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.renlavel.pd.extra.AUTOPLAY_INTENT");
                this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.renlavel.pd.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.FROM_URI");
                this.delete(fromUri);
            }
        return START_NOT_STICKY;
    }
    /**
     * Sets the broadcaster first, since the receivers and broadcasts depend on it. It then creates
     * the notification channel on Android 8.0 and later, makes sure a real cache map is current
     * and listened to, and registers one receiver for each helper service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge, lights or vibration, and hidden on the lock screen, so
            // the progress notification stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null or EMPTY current map is replaced by a fresh one, so the status listener is never
        // attached to the shared EMPTY map.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.cacheListener);
        }
        this.currentCache.statusListener = this.cacheStatusListener;

        // Start receiving broadcasts from FileDownloader
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavel.pd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renlavel.pd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renlavel.pd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renlavel.pd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renlavel.pd.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        // Start receiving broadcasts from AudioCacheSaver.
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavel.pd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renlavel.pd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renlavel.pd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                // savingFilename and loadingFilename start empty, so no request is taken for a
                // repeat of one in flight.
                this.savingFilename = "";
            }
        }
        // Start receiving broadcasts from AudioCacheLoader.
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavel.pd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renlavel.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renlavel.pd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renlavel.pd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        // Start receiving broadcasts from AudioCacheUpdater.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavel.pd.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renlavel.pd.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renlavel.pd.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when new clients bind after all clients have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Return a binder holding this service instance
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * Receivers are removed first, so no helper reply reaches this instance while it shuts down.
     * saveIfChanged must run before currentCache is cleared, since it passes that map to the
     * saver; the savingFilename reset just above keeps the repeat check from dropping it. The map
     * stays in the static registry, so its listeners are detached to stop it calling into this
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * finished for a cache file that is not current. Replies name the item by the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavel.pd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.renlavel.pd.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.renlavel.pd.extra.AUTOPLAY", false);
                    // The play intent is sent before DOWNLOADED is broadcast; a cancelled
                    // PendingIntent is skipped without any error broadcast.
                    if (autoplay) {
                        /* Start playing new recording */
                        PendingIntent playPendingIntent = intent.getParcelableExtra("com.renlavel.pd.extra.AUTOPLAY_INTENT");
                        if (playPendingIntent != null) {
                            try {
                                playPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way, but the pending entry is removed and the
                    // count lowered only if this service tracked the URI, so the count drops once
                    // per tracked download.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        hideForegroundNotification();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.renlavel.pd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.renlavel.pd.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        hideForegroundNotification();
                    }
                }
            } else if ("com.renlavel.pd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.renlavel.pd.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        hideForegroundNotification();
                    }
                }
            }
        }
    }
    /**
     * Handles replies from AudioCacheLoader. A load with the MERGE_AND_DELETE extra folds another
     * file's map into the current one; a plain load is used only when it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavel.pd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDeleteFile = intent.getBooleanExtra("com.renlavel.pd.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDeleteFile) {
                        boolean deletedCache = false;
                        if (filename != null && filename.length() > 0) {
                            // Make sure this is not the currently active file
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap loadedCache = getCache(filename);
                                if (loadedCache != null) {
                                    loadedCache.deleteCallback = cacheListener;
                                    loadedCache.statusListener = cacheStatusListener;
                                    // The loaded map absorbs the current map's entries, becomes
                                    // current, and is registered under the current name, so the
                                    // other file's entries now live under the current file.
                                    if (loadedCache != currentCache) {
                                        if (currentCache != null) {
                                            loadedCache.mergeFrom(currentCache);
                                        }
                                    }
                                    currentCache = loadedCache;
                                    putCache(currentFilename, currentCache);
                                    // Delete the fully merged file once it is in memory
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public void onDeleted(boolean success) { }
                                        });
                                        task.execute(path);
                                    }
                                    // Marked as not found and dropped from the registry, so no
                                    // later lookup by that name finds the merged map.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (cachesByName != null) {
                                        cachesByName.remove(filename);
                                    }
                                    deletedCache = true;
                                }
                            }
                        }
                        // A merge that did not happen, because the name was current or had no
                        // registered map, sends no broadcast and changes nothing.
                        if (deletedCache) {
                            lastChangeTime = System.currentTimeMillis(); // Cached states possibly changed.
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Merging is asked for, so changes made in memory while the load ran go
                        // into the map registered under this name when it differs from the current
                        // one.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // Cached states possibly changed.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.renlavel.pd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                if (filename != null) {
                    // Notify listeners that loading is cancelled, so it ends with an event, not a timeout.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.renlavel.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file during a merge is only recorded as not found; for the tracked
                // load it ends the load with a general ERROR broadcast.
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                boolean mergeAndDeleteFile = intent.getBooleanExtra("com.renlavel.pd.extra.MERGE_AND_DELETE", false);
                if (mergeAndDeleteFile) {
                    // Remember this file so it will not be fetched unnecessarily
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.renlavel.pd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                boolean mergeAndDeleteFile = intent.getBooleanExtra("com.renlavel.pd.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are silent; only an error for the tracked load is
                // broadcast.
                if (!mergeAndDeleteFile) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles replies from AudioCacheSaver. Only a reply for the name in savingFilename counts.
     * Each of the three outcomes clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renlavel.pd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime takes the time this reply arrives, which is what
                    // hasUnsavedChanges compares against.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.renlavel.pd.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.renlavel.pd.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    // savingFilename must be cleared before the queued load starts; otherwise
                    // loadCache would see the same name still saving and queue it again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.renlavel.pd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify listeners that saving is cancelled, so it ends with an event, not a timeout.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.renlavel.pd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renlavel.pd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from FileDownloader. Each reply carries the cache name stamped by
     * startDownload; currentFile is true when that name is the current one. A reply is applied to
     * the current map when currentFile is true or the map already holds the URI. onDestroy removes
     * this receiver before clearing currentCache, so the map is set whenever this runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.renlavel.pd.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = (filename != null && filename.equals(currentFilename));
            if ("com.renlavel.pd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renlavel.pd.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // A URI reported as downloading is tracked as pending even if started
                        // elsewhere, but the count is not raised here; a lower count is clamped at
                        // 0 later.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.renlavel.pd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renlavel.pd.extra.TO_PATH");
                        // The item is flagged as cached and marked DOWNLOADED before any play
                        // intent is sent, so playback finds it ready.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.renlavel.pd.extra.AUTOPLAY", false);
                        if (autoplay) {
                            /* Start playing new recording */
                            PendingIntent playPendingIntent = intent.getParcelableExtra("com.renlavel.pd.extra.AUTOPLAY_INTENT");
                            if (playPendingIntent != null) {
                                try {
                                    playPendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This check must come before the set is emptied below, since isPending
                        // reads the same set.
                        boolean binding = (currentFile || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (binding) {
                            hideForegroundNotification();
                        }
                    }
                    // A download for a cache file that is not current is handed to
                    // AudioCacheUpdater with all the downloader's extras plus the name, URI and
                    // path, even when the current map also took it above. Its reply comes back
                    // through AudioCacheUpdaterReceiver.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.renlavel.pd.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.renlavel.pd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.renlavel.pd.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.renlavel.pd.extra.KEY", fromUri);
                            updateIntent.putExtra("com.renlavel.pd.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.renlavel.pd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.renlavel.pd.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.renlavel.pd.extra.TOTAL_BYTES", 0L);
                        // Show notification with progress bar
                        String toPath = intent.getStringExtra("com.renlavel.pd.extra.TO_PATH");
                        // The title is the last path segment, split on '/' or else on '\'; for
                        // example "dir/song.mp3" gives "song.mp3", and a path with no separator is
                        // used whole.
                        String title = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                title = toPath.substring(slash + 1);
                            }
                            else {
                                title = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Posting under the foreground notification's id updates that notification
                        // in place rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.renlavel.pd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.hasItem(fromUri)) {
                        // The state becomes CANCELLED for any matching item; the count is lowered
                        // only for a current-file or tracked download.
                        currentCache.setState(fromUri, CacheItem.State.CANCELLED);
                        if (currentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            hideForegroundNotification();
                        }
                    }
                }
            }
            else if ("com.renlavel.pd.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renlavel.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.hasItem(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.renlavel.pd.extra.ERROR_MESSAGE");
                        // A reply with a message is broadcast with that message and the URI;
                        // without one, the general ERROR broadcast is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (currentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            hideForegroundNotification();
                        }
                    }
                }
            }
        }
    }

}
