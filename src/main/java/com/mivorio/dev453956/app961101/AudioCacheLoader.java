package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new AudioCacheMap, registers it under the file name and tells
 * AudioCacheService: LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            cacheMap.load(getFileStreamPath(fileName));
            AudioCacheService.registerMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast." + result, intent);
    }
}
