/*
 * Accepts only the SET_DOWNLOADED action; any other action is answered ERROR without touching a
 * file. It changes the registered map when there is one, otherwise the one read from the file, or
 * else a new empty map. It then always writes that map back to the file.
 */
package com.renlavel.pd;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes cached and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent request) {
        if (!"com.renlavel.pd.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return "ERROR";
        }
        String filename = request.getStringExtra("com.renlavel.pd.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.renlavel.pd.extra.KEY");
        File file = getFileStreamPath(filename);
        try {
            // The map in memory, or else the one in its file
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map read or created here is not registered with AudioCacheService, so only the
                // file holds the change.
                cache = (file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
            }
            cache.setPath(key, request.getStringExtra("com.renlavel.pd.extra.PATH"));
            cache.setFlag(key, true);
            // Tells the map's status listener, if it has one.
            cache.setState(key, CacheItem.State.DOWNLOADED);
            // Write failures, like read failures, end in ERROR.
            cache.writeTo(file);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
