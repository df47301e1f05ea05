/*
 * Plain mutable record with public fields. A new item has an empty path, a false flag, state READY
 * and progress 0, and AudioCacheMap's lock guards the items it holds.
 */
package com.renlavel.pd;

/**
 * One cached URL: the path of its file, whether that file is cached (the flag), its state and its
 * download progress.
 */
public class CacheItem {

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean flag;
    public State state = State.READY;
    public int progress;

    /** An item for no URL. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
