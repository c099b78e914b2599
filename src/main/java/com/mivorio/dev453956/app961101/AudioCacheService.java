/*
 * Keeps an index of cached audio files (an AudioCacheMap keyed by source address) and drives
 * separate worker services that download files, save and load index files, and record downloads
 * into other index files. Requests arrive as start commands or as direct calls from bound clients;
 * results return as local broadcasts caught by four inner receivers, which update the current map,
 * count active downloads and re-broadcast AudioCache events to the rest of the app. A static
 * registry of maps by index file name outlives the instance, and a map is registered there before
 * a saver is started with only the file name in its intent. Timestamps decide whether a save is
 * needed, and the foreground notification stays up while the active download counter is above
 * zero.
 */
package com.mivorio.dev453956.app961101;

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
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the CacheIndex for bound clients: getStatus and getProgress below are its overrides, and
 * every public accessor reads the map of the current index file.
 */
public class AudioCacheService extends Service implements CacheIndex {

    /**
     * With a live instance the save check runs directly on it; otherwise the service is started
     * with SAVE_CACHE and ONLY_IF_CHANGED, so the started instance saves only if its own
     * timestamps show a change. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app961101.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Stamped by the status listener and by finished loads or merges; hasChangedSinceSave compares
     * it against lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime, not the current time, when the saver reports SAVED. Example: save
     * started at 1000, status change at 1500, SAVED at 2000 gives lastSaveTime 1000, and 1500 >
     * 1000 keeps the change flagged for the next save.
     */
    private long lastSaveTime;
    /**
     * Taken when a saver is started, so edits made while that save runs stay newer than the stamp
     * later copied into lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Registry of maps by index file name, created on first registration; a ConcurrentHashMap, so
     * reads from another thread see complete entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored; a null map removes the name's entry instead of storing it,
     * and a second registration under the same name replaces the first.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Name of the index file the current cacheMap belongs to; empty means no file has been chosen
     * yet, which setActiveFile treats as its first call.
     */
    private String currentFileName = "";
    /**
     * Guards against a second save of the same name while one runs; saver results are accepted
     * only when their name equals it, and every outcome resets it to empty.
     */
    private String savingFileName;
    /**
     * Same guard for loads: loadFile skips a name already loading, and loader results other than a
     * merge are matched against it.
     */
    private String loadingFileName;
    /**
     * When non-empty, each saver outcome starts a load of this name; it is cleared once that load
     * is started or the file is loaded.
     */
    private String pendingFileName = "";

    /**
     * Starts a save of the current index file only when a status change is newer than the last
     * completed save; called when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            final long tCurrent = System.currentTimeMillis();

            startSaver(this.currentFileName, cacheMap);
        }
    }

    /**
     * Records in the private preferences that the name needs no further preload; apply writes
     * asynchronously, so the flag is visible to isMarkedNotFound in this process right away but
     * reaches disk later.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor edit = sharedPrefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for an empty name or a null map. A request for the name already being saved
     * is dropped until a saver result clears savingFileName; a different name replaces it, so late
     * results for the earlier name are then ignored by the saver receiver.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registration comes before the start because the saver is handed only the
                    // file name.
                    registerMap(fileName, cacheMap);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FILENAME", fileName);
                    this.savingFileName = fileName;
                    this.saveStartTime = System.currentTimeMillis();
                    // ContextCompat starts it as a foreground service on API 26 and later and as a
                    // plain service before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With a registered map for the name, it adopts that map and attaches this instance's
     * listeners; with restore, entries of the previous map are merged into it. Without one, a new
     * empty map is registered and a load is started, and the loader's LOADED result for this name
     * returns here with restore true and picks up whatever map is registered under the name then.
     */
    private void setCurrentFile(String fileName, boolean restore) {
        AudioCacheMap cacheMap = findMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusListener;

            registerMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            // Merging into itself is skipped when the registered map already is the current one.
            if (restore && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // The loader receiver accepts a plain LOADED only for this name, so it must be set in both
        // branches; broadcasts are delivered later on the main thread, after this assignment.
        this.currentFileName = fileName;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond that the save started counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The same id is used for startForeground and for progress updates, so each PROGRESS event
     * replaces the foreground notification in place.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per request that reaches the downloader and lowered by each finished, cancelled
     * or failed pending download; it is clamped at zero, and reaching zero saves if changed and
     * drops foreground state.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates only change text and progress on the same
     * builder; the "audio_cache" channel it names is created in onCreate on API 26 and later, and
     * setOnlyAlertOnce keeps repeated notify calls silent.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or for an unknown
     * name.
     */
    public static AudioCacheMap findMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null) {
            if (fileName.length() > 0 && cacheMaps != null) {
                cacheMap = cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    /**
     * Unlike saveIfChanged this saves whether or not anything changed, and under the given name
     * rather than the current one, always with the current map.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * Source addresses whose download was enqueued or reported DOWNLOADING and whose outcome has
     * not arrived; kept null while empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private void markPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Callers in this class call it only after isPending returned true, so each release matches
     * one earlier count; the counter is clamped so it cannot go below zero.
     */
    private void releasePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Maps report file deletion results through this; success becomes a DELETED broadcast, failure
     * an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Map of the current index file; initialized with the field so it exists before onCreate,
     * replaced by setCurrentFile and merges, and set to null in onDestroy so the accessors below
     * return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Every status change in an attached map passes through here; stamping lastChangeTime first is
     * what makes hasChangedSinceSave true, then the change is broadcast as STATUS_CHANGE and
     * forwarded to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheState newState) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(fileName, newState);
            if (listener != null)
                listener.onStatusChanged(fileName, newState);
        }
    };
    /**
     * Local broadcasts stay inside this process; the receivers below are registered with it and
     * every broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The broadcast manager is fetched first because each receiver registration below needs it;
     * each receiver is created only if absent, so a repeated call does not register twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache directory is set on AudioCacheMap as a whole, so every map, including ones
        // created later, resolves paths under the app's podcast folder on external storage.
        AudioCacheMap.setDirectory(getExternalFilesDir(Environment.DIRECTORY_PODCASTS));

        // Get Notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY shared map is replaced as well, so status changes always land in a map owned
        // by this service that has the listener attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;

        // Downloader results of all five kinds go to one receiver, which decides per event whether
        // it belongs to the current index file.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call is not blocked.
                this.savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise starts with no load in progress, so loadFile accepts any name.
                this.loadingFileName = "";
            }
        }

        // The updater reports on downloads recorded into index files other than the current one.
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save is no
     * longer seen by this instance and savingFileName stays cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a separate saver service, so the save runs on after this instance is gone.
        saveIfChanged();

        // Maps stay in the static registry after the service is gone, so this instance's listeners
        // are detached from them to stop them calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == statusListener)
                    map.statusListener = null;
                if (map.deleteListener == deleteListener)
                    map.deleteListener = null;
            }
        }
        // After this, every public accessor returns its empty default and enqueueDownload and
        // deleteCached return false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only bring the service up.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev453956.app961101.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev453956.app961101.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current index file; if that is empty
            // too, startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = this.currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally; requestSave sets the flag so
            // a cold start does not rewrite an unchanged file.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev453956.app961101.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
            // Same fallback to the current index file as for SAVE_CACHE; loadFile ignores an empty
            // result.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = this.currentFileName;
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev453956.app961101.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT");
            // The DOWNLOAD extras map one to one onto the full enqueueDownload overload; its
            // boolean result is dropped here.
            enqueueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev453956.app961101.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance itself and call the public methods directly on it.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Receives results of the updater, which writes a finished download into an index file that
     * was not current when the DOWNLOADED event arrived.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    // Autoplay fires on any SAVED carrying the flag; a PendingIntent that was
                    // cancelled meanwhile is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending guarantees pendingDownloads is non-null here; only a pending
                    // address lowers the counter, so a download already closed out by the
                    // downloader receiver is not counted twice.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // A download this instance was not tracking is still announced, so
                        // listeners learn of it.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.KEY");
                // Cancellation and failure only close out a pending download; no AudioCache
                // broadcast is sent for them here.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles every downloader event. An event is applied to the current map when it was tagged
     * with the current index file name or the map already tracks the address; others are either
     * forwarded to the updater (DOWNLOADED) or only released if pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the cache file currently in use
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
            if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.TO_PATH");
                        // Status is set before marking pending, so the status broadcast precedes
                        // the DOWNLOADING broadcast; adding an address already pending from
                        // enqueueDownload leaves the set unchanged.
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        markPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.TO_PATH");

                        // The downloaded flag is set before the status, so a listener reacting to
                        // the DOWNLOADED status already sees the entry as cached.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the address is removed from the set, since isPending would
                        // be false afterwards and the counter would never drop.
                        boolean active = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also tracks the address. Example: a download
                    // enqueued under index "a", then the active file switched to "b"; the event
                    // carries "a", so it is not current, b's map is updated if it tracks the
                    // address, and an updater is still started to record it in "a".
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev453956.app961101.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied first, then the file name, key and
                            // path are set explicitly under the names the updater reads.
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Progress only updates the notification; it does not change the map's stored
                    // progress.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.TO_PATH");
                        String fileTitle = "";
                        if (filePath != null) {
                            // The title is the text after the last '/', else after the last '\';
                            // with neither, the whole path is used.
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            // Example: "/x/y/ep1.mp3" has its last '/' at index 4, so the title
                            // starts at 5 and is "ep1.mp3".
                            if (pos >= 0) {
                                pos++;
                                fileTitle = filePath.substring(pos);
                            } else {
                                fileTitle = filePath;
                            }
                        }
                        // Both byte counts default to 0 when their extras are missing; the
                        // non-indeterminate bar shows progress of progressBytes out of totalBytes.
                        Notification notification = buildNotification()
                                .setContentText(fileTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        broadcastCancelled(fromUri);
                        // A download tagged with the current file is counted down even if the
                        // pending set no longer holds it.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    } else if (isPending(fromUri)) {
                        releasePending(fromUri);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Status is set to ERROR before any broadcast, so listeners see the new
                        // state when the error message arrives.
                        cacheMap.setStatus(fromUri, CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                        // A missing or empty message still sends an error broadcast with the
                        // address.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
                            errorIntent.putExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError(fromUri, "");
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    } else if (isPending(fromUri)) {
                        releasePending(fromUri);
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the name in savingFileName, so results for a save that was
     * superseded by another name are dropped. Every accepted outcome clears the guard and starts
     * the deferred load, but only SAVED advances lastSaveTime; after a cancel or error the change
     * stays flagged and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the time the save started makes hasChangedSinceSave false until a
                    // status change made during or after the save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Save failures are reported with an empty address, which is how listeners can
                    // tell them apart from download errors.
                    broadcastEmptyError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; a MERGE_AND_DELETE result comes from preloadFile, any other from
     * loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.MERGE_AND_DELETE", false);
                    // Example: current "main", preloaded "old". The map registered for "old"
                    // receives main's entries, becomes the current map and is registered under
                    // "main"; the file "old" is deleted, marked not found and dropped from the
                    // registry, so a later preload skips it.
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean loaded = false;
                        if (fileName.length() > 0) {
                            // Merging the current file into itself is skipped, as is a name with
                            // no registered map; in both cases nothing is broadcast.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap cacheMap = findMap(fileName);
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;

                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;

                                    registerMap(currentFileName, AudioCacheService.this.cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the index files live; deletion runs
                                    // as a background task whose result is ignored.
                                    File file = getFileStreamPath(fileName);
                                    final String fileToDelete = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        });
                                        task.execute(fileToDelete);
                                    }

                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(fileName);

                                    loaded = true;
                                }
                            }
                        }
                        if (loaded) {
                            // The merged map is new content for "main", so the stamp makes the
                            // next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Restore merges the entries gathered while the load ran into the loaded
                        // map before it becomes current.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.MERGE_AND_DELETE", false);
                // A missing preload file is only marked, so preloadFile does not request it again;
                // it raises no error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastEmptyError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app961101.extra.MERGE_AND_DELETE", false);
                // Errors of a merge preload are dropped silently; other errors report only if they
                // match the load in progress.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastEmptyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Empty names and a name already loading are ignored; the loader is started as a plain service
     * and reports back through the loader receiver.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev453956.app961101.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Convenience form: no overwrite and no PendingIntent for autoplay.
     */
    public final boolean enqueueDownload(String fromUri, boolean autoPlay) {
        return enqueueDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true when the address is already pending, is cached with its file present, or a
     * download request was sent; false after onDestroy, for an empty address, or with external
     * storage not mounted.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri))
            return true;

        if (cacheMap == null)
            return false;
        if (fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has vanished falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Without mounted external storage the call returns false and the entry's status stays
            // as it was.
            if (FileUtils.isExternalStorageMounted()) {
                cacheMap.setStatus(fromUri, CacheState.QUEUED);

                // The directory is created before the path is made, so the downloader can write
                // into it; mkdirs does nothing when it already exists.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();

                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                final Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TO_PATH", cacheMap.getPath(fromUri));
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", autoPlay);
                // The current index file name tags the request, so the downloader receiver can
                // tell later whether the result belongs to the file that is current then.
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", autoPlayIntent);
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                // A text/html response is listed as unacceptable, so a server error page is not
                // stored as audio.
                serviceIntent.putStringArrayListExtra("com.mivorio.dev453956.app961101.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The foreground notification is started and the counter raised only for a
                // request that reaches the downloader, whose result broadcast counts it down.
                Notification notification = buildNotification().setContentText("").build();
                activeDownloads++;

                startForeground(NOTIFICATION_ID, notification);

                // The foreground notification is up before the downloader starts, so this service
                // keeps its foreground state throughout the download.
                startService(serviceIntent);

                // Marked after the request is sent; the DOWNLOADING event later marks it again,
                // which the set ignores.
                markPending(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any cached entry when storage is mounted, whether or not a file was
     * deleted; false after onDestroy, for an empty address, an uncached entry or unmounted
     * storage.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap == null)
            return false;
        if (fromUri != null && fromUri.length() > 0) {
            if (FileUtils.isExternalStorageMounted()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    // Captured so the callback updates the map that held the entry, even if the
                    // current map is switched before the background delete finishes.
                    final AudioCacheMap map = cacheMap;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name must be non-null; names marked not found and the current name are skipped. The
     * result arrives as a MERGE_AND_DELETE load handled by the loader receiver.
     */
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(fileName) && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev453956.app961101.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev453956.app961101.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Same name is a no-op. With a current name, the current map is registered under it and saved
     * unconditionally, then the new file is adopted without merging. With no current name yet, the
     * entries gathered so far are merged into the new file's map. After onDestroy the switch
     * happens without saving.
     */
    public final void setActiveFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, this.cacheMap);
                    saveCache(currentFileName);
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Only queued or downloading entries are cancelled; the outcome returns as a CANCELLED event
     * handled by the downloader receiver, which updates status and counters.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null)
            return;
        if (fromUri != null && fromUri.length() > 0) {
            CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                final Intent serviceIntent = new Intent("com.mivorio.dev453956.app961101.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Each broadcast method below sends one local broadcast with CATEGORY_DEFAULT, matching the
     * category the in-class filters add.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and address of a failed download or delete; broadcastEmptyError is used
     * instead for index file failures.
     */
    final void broadcastError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty address marks the error as belonging to an index file save or load rather than
        // to a download.
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name string, and the address under FILE, not FROM_URI.
     */
    final void broadcastStatus(String fromUri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME names an index file whose save or load was cancelled; FROM_URI a download
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FILENAME", fromUri);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a plain load and after a merge preload, in the latter case with the name of
     * the merged and deleted file.
     */
    final void broadcastLoaded(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null or empty name; reads the flag markNotFound writes.
     */
    final boolean isMarkedNotFound(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null)
                return sharedPrefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Null-safe on both the set and the key, so callers need not check either.
     */
    final boolean isPending(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /**
     * Each accessor below returns a neutral default, or does nothing, once cacheMap is null after
     * onDestroy.
     */
    public final boolean isCached(String fileName) {
        if (cacheMap == null)
            return false;
        return cacheMap.isCached(fileName);
    }

    public final String getCachePath(String fileName) {
        if (cacheMap == null)
            return "";
        return cacheMap.getPath(fileName);
    }

    /** Full path in the cache directory of a CacheItem.fileName. */
    public final String getFilePath(String fileName) {
        if (cacheMap == null)
            return "";
        return cacheMap.getFilePath(fileName);
    }

    public final CacheItem getItem(String fileName) {
        if (cacheMap == null)
            return CacheItem.empty();
        return cacheMap.getItem(fileName);
    }

    public final boolean isTracked(String fileName) {
        if (cacheMap == null)
            return false;
        return cacheMap.contains(fileName);
    }

    @Override
    public final CacheState getStatus(String fileName) {
        if (cacheMap == null)
            return CacheState.NONE;
        return cacheMap.getStatus(fileName);
    }

    public final void setStatus(String fileName, CacheState state) {
        if (cacheMap == null)
            return;
        cacheMap.setStatus(fileName, state);
    }

    /**
     * -1 is the value returned when no map exists.
     */
    @Override
    public final int getProgress(String fileName) {
        if (cacheMap == null)
            return -1;
        return cacheMap.getProgress(fileName);
    }

    public final void setProgress(String fileName, int progress) {
        if (cacheMap == null)
            return;
        cacheMap.setProgress(fileName, progress);
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheState state) {
        if (cacheMap == null)
            return;
        cacheMap.setProgressAndStatus(fromUri, progress, state);
    }

    /**
     * Sets the entry's downloaded flag directly on the current map.
     */
    public final void setFlag(String fileName, boolean flag) {
        if (cacheMap == null)
            return;
        cacheMap.setDownloaded(fileName, flag);
    }

    /**
     * Optional receiver of every status change, called after the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;

}
