package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that index file and tells
 * AudioCacheService: SAVED or ERROR, with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification both index writers show while they run in the foreground. */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.mivorio.dev453956.app961101.AudioCacheSaver.broadcast." + result, intent);
    }

    /** Sends a local broadcast carrying the request's extras back. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
