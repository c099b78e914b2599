/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A CANCEL is seen early in onStartCommand on the
 * main thread, which raises a flag and cancels the loader or expander in use; the handler checks
 * both once the work returns. Status changes are written to shared preferences, where the static
 * isLoading, isSaving and isExpanding queries read them from any context. A static playlist field,
 * replaced by a successful LOAD or EXPAND, is what EXPAND and SAVE work on, so EXPAND needs a
 * prior LOAD or setPlaylist call.
 */
package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36996_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process see them;
     * each one carries the default category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Podcast36996 segment that the action and broadcast names carry, so
     * getPrefix() does not prefix them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file whose STATUS key holds the name of the last status committed by setStatus in
     * any instance of this service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Static so the playlist outlives each service instance, which an IntentService stops once its
     * queue is empty; getPlaylist and setPlaylist expose it to the package.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set here; broadcastError and the not-loaded broadcast send
     * its name, so they report whatever was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast36996_PlaylistManager() {
        super("Podcast36996_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which turns the age
     * check in loadPlaylist off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36996_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled and passed the age check;
     * a null return leaves a status such as STALE, NOT_FOUND or ERROR_LOADING for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileHandler = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader handler = fileHandler;
        Playlist playlist = null;
        if (handler != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // With a max age of 86400000 ms and a file stamped 90000000 ms before now, the
                    // age exceeds the limit and the result is STALE; a stamp 5000 ms in the future
                    // gives an age of -5000, also STALE.
                    long age = now - fileHandler.timestamp;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = fileHandler.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before the caller stores it in the
                    // static field and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A failed open ends as ERROR_LOADING; the caller turns a cancelled one into
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status any instance last committed, or UNKNOWN if none was stored; valueOf expects
     * an enum name, which is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
        return sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : result;
    }

    public static String getPrefix() {
        return "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.";
    }

    /**
     * Installs the playlist that EXPAND and SAVE requests act on without going through a LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        Podcast36996_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports SAVED with the filename on success; a null playlist, a null or empty filename, or an
     * IOException all end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileHandler with this saver means onDestroy leaves it alone, since it
            // skips the handler while the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is persisted so other components can query it through getStatus()
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call right after this returns the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it stands, so callers must call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both queries are true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast below finds the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A CANCEL stops the request under way, not the ones handled after it.
            cancelRequested = false;
            // Clearing the expander keeps one left by an earlier request from being read as this
            // request's cancellation state or cancelled by a later CANCEL.
            expander = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (24 hours) or dated ahead of now
                // are refused as STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation seen here overrides the load result, including the
                    // ERROR_LOADING that loadPlaylist sets for a cancelled loader.
                    if (!cancelRequested && (fileHandler == null || !fileHandler.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so receivers
                            // calling getPlaylist get this playlist.
                            Podcast36996_PlaylistManager.currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                            return;
                        }
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null or empty filename never reaches the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = Podcast36996_PlaylistManager.currentPlaylist;
                // Without a loaded or installed playlist there is nothing to expand, so the
                // request fails with no id in the error broadcast.
                if (current != null) {
                    String playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // read and passed to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can be requested with no name;
                    // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // Only a CANCEL that arrived after this request started can be seen here,
                    // since the flag was cleared at its start.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The expander starts from the current playlist's id and name and
                                // copies its author, image URL, description and link.
                                currentExpander.author = current.author;
                                currentExpander.imageUrl = current.imageUrl;
                                currentExpander.description = current.description;
                                currentExpander.link = current.link;
                                playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // onStartCommand may cancel the expander while addTracks or build runs; that
                    // outcome wins over any playlist they returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast, so a
                        // later SAVE writes the expanded version.
                        Podcast36996_PlaylistManager.currentPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                        // Saving runs in the same request after the EXPANDED broadcast, so
                        // receivers see EXPANDED and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds when this request runs, so a SAVE queued
                // behind a LOAD or EXPAND writes that request's result if it succeeded.
                savePlaylist(Podcast36996_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent is delivered, while
        // onHandleIntent waits its turn in the queue, so a CANCEL can reach the work in progress
        // only from here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // It holds until the next request starts, so only the LOAD or EXPAND under way ends as
            // cancelled.
            cancelRequested = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
        }
        // The superclass still queues the CANCEL, and when it reaches onHandleIntent it only
        // clears the flag and the expander reference.
        return super.onStartCommand(intent, flags, startId);
    }
}
