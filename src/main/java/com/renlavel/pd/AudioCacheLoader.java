/*
 * Reads a saved map on the worker thread and registers it, answering LOADED, FILE_NOT_FOUND or
 * ERROR as the broadcast name.
 */
package com.renlavel.pd;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        // Not foreground, so onCreate does not call startForeground.
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra("com.renlavel.pd.extra.FILENAME");
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
