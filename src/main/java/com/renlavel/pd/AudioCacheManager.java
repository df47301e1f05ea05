/*
 * Declares what a bound client can ask of the current cache: the per-URL checks, the paths, the
 * item setters, and downloads and deletes. A single StatusListener, set through setStatusListener,
 * is told the URL and new state of an item.
 */
package com.renlavel.pd;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it: the items of the current cache file, and the
 * downloads and deletes that change them.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.State status);
    }

    boolean isCached(String fromUri);
    boolean hasItem(String fromUri);
    CacheItem getItem(String fromUri);
    String getItemName(String fromUri);
    String getCachePath();
    String getPath(String fromUrl);
    void setItemFlag(String fromUri, boolean flag);
    void setState(String fromUri, CacheItem.State state);
    void setProgress(String fromUri, int progress);
    void setProgressAndState(String fromUri, int progress, CacheItem.State state);
    void setStatusListener(StatusListener listener);
    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean forceFetch, boolean autoPlay, PendingIntent playPendingIntent);
    boolean delete(String fromUrl);
}
