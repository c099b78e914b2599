package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file other than the service's current one
 * (action SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY = address, PATH = file) and tells
 * AudioCacheService: SAVED or ERROR, echoing the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev453956.app961101.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            // A map the service holds in memory is updated in place; otherwise the file is read.
            AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    cacheMap.load(file);
                } catch (FileNotFoundException e) {
                    // a new index file
                }
            }
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            cacheMap.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev453956.app961101.AudioCacheUpdater.broadcast." + result, intent);
    }
}
