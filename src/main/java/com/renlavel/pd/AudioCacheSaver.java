/*
 * Writes the in-memory map for FILENAME on the worker thread while running as a foreground
 * service, answering SAVED or ERROR.
 */
package com.renlavel.pd;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to the file of that name in
 * the app's files folder.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra("com.renlavel.pd.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Without a registered map, ERROR is reported and no file is written or replaced.
        if (cache == null) {
            return "ERROR";
        }
        try {
            cache.writeTo(getFileStreamPath(filename));
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
