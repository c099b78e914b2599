/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a stored
 * playlist, expands the loaded one with tracks from string-array resources, and saves it. Each
 * result goes out as a local broadcast. Each step's status is written to private shared
 * preferences, so readStatus, isLoading and the other static checks can answer without a service
 * instance. The static sharedPlaylist carries a playlist from one request to the next: a load sets
 * it, an expand reads and replaces it, and a save writes it, so an expand or save depends on an
 * earlier successful load. Cancel requests are seen in onStartCommand on the main thread while the
 * worker is busy.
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

public class Podcast37003_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the text getActionPrefix returns; the extra keys
     * below use a different prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used when a load intent has no max-age extra: 86,400,000 ms is 24 hours, so a playlist
     * stored 25 hours earlier ends as STALE.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * One value for the whole process; the worker sets it after a load or expand, and the static
     * getter and setter reach it from any caller.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast37003_PlaylistManager() {
        super("Podcast37003_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept a
     * stored playlist of any age instead of applying DEFAULT_PLAYLIST_MAX_AGE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Podcast37003_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                context, Podcast37003_PlaylistManager.class);
        loadIntent.putExtra(Podcast37003_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Podcast37003_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled. A failed load
     * ends as ERROR_LOADING; the caller reports a cancelled one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Attempt to load the playlist
                long timeStampNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Make sure the stored playlist is recent enough
                    long millisSinceLoad = timeStampNow - loader.timestamp;
                    // A max age of zero or less turns the check off. Otherwise the age must lie in
                    // 0..maxAgeMillis inclusive: a timestamp 1,000 ms before now with maxAgeMillis
                    // 86,400,000 gives FRESH, while a timestamp later than now gives a negative
                    // age and STALE.
                    if (maxAgeMillis <= 0L || (millisSinceLoad >= 0L && millisSinceLoad <= maxAgeMillis)) {
                        // Build the playlist from the loaded data
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fNFE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last wrote to the same preferences file, so it reflects the
     * latest step of whichever request ran last. With no STATUS entry it returns UNKNOWN; a stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager.";
    }

    /**
     * Replaces the playlist a later expand or save request works on; with null, those requests end
     * in ERROR_EXPANDING or ERROR_SAVING.
     */
    static void setSharedPlaylist(Playlist newPlaylist) {
        Podcast37003_PlaylistManager.sharedPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast and
     * no write. Success sends PLAYLIST_SAVED with the filename, and an IOException also ends at
     * ERROR_SAVING; neither error broadcast carries a playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here too, so a cancel arriving during the save reaches
            // this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(ACTION_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(saveIntent);
                } catch (IOException ioE) {
                    ioE.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError and the not-loaded broadcast read this.status
     * for their status extra, so each status must be set before its broadcast. commit writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Record that status in shared preferences
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev453956.app961101.Podcast37003.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name. Filename and playlist id are added only
     * when non-null: load errors carry the filename, and expand errors carry the id if a playlist
     * was loaded.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts both here and in isSaving; an expand request can end with a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker still handles a request, and flags a
     * pending or running loader or expander to stop. The loader object also performs saves, so it
     * is left alone while status is SAVING.
     */
    @Override
    public void onDestroy() {
        // If not in the middle of saving, and the playlist loader is running, tell it to stop
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If the playlist expander is running, tell it to stop
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each intent is handled on the worker thread in arrival order. A load goes from LOADING to
     * FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING. An expand goes from EXPANDING
     * to EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING, then possibly to SAVING and SAVED or
     * ERROR_SAVING. A save goes from SAVING to SAVED or ERROR_SAVING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A cancel stops the request under way, not the ones handled after it.
            this.cancelled = false;
            // Cleared so that an expander left from an earlier expand cannot mark this load as
            // cancelled in the check after loadPlaylist.
            this.expander = null;
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Attempt to load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result. A playlist that loaded while a
                    // cancel came in is dropped: status becomes CANCELLED_LOADING and
                    // sharedPlaylist keeps its earlier value.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the fact that it has been loaded, list the files
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a reference to the playlist for future expansion
                            Podcast37003_PlaylistManager.sharedPlaylist = playlist;
                            // sharedPlaylist is set just above, before sending, so a receiver of
                            // PLAYLIST_LOADED can read it through getSharedPlaylist.
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Playlist was not loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand works only on a playlist stored by a prior load or by
                // setSharedPlaylist. With none, it ends in ERROR_EXPANDING and an error broadcast
                // with neither filename nor id.
                Playlist playlist = Podcast37003_PlaylistManager.sharedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id extra reads as 0, which is never a valid resource id,
                    // so getStringArray below throws Resources.NotFoundException; all four arrays
                    // must be named.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the save extra set to true. A null
                    // filename passes the first test because "".equals(null) is false, so with the
                    // flag set it reaches savePlaylist and ends there in ERROR_SAVING.
                    boolean save = !("".equals(filename));
                    save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Attempt to expand the playlist
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources rsrcs = this.getResources();
                        if (rsrcs != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filenames = rsrcs.getStringArray(filesResId);
                                String[] titles = rsrcs.getStringArray(titlesResId);
                                String[] descripts = rsrcs.getStringArray(descriptsResId);
                                String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
                                expander.lastModified = playlist.lastModified;
                                expander.sourcePath = playlist.sourcePath;
                                expander.flags = playlist.flags;
                                expander.options = playlist.options;
                                expandedPlaylist = expander.addTracks(filenames,
                                        titles, descripts, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during addTracks or build is
                    // reported here in place of the result, and sharedPlaylist is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                // Broadcast the fact that it has been expanded
                                Intent expandedIntent = new Intent();
                                // sharedPlaylist is replaced with the expanded playlist before the
                                // broadcast, so receivers reading getSharedPlaylist get the
                                // expanded one.
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep a reference to the playlist for future handling
                                Podcast37003_PlaylistManager.sharedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save follows the broadcast, so after a requested save the final
                            // status is SAVED or ERROR_SAVING, not EXPANDED.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever sharedPlaylist holds right now, loaded or expanded; savePlaylist
                // sets SAVING again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Podcast37003_PlaylistManager.sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * request under way without waiting behind it. The CANCEL intent is still passed to super and
     * queued, and when the worker reaches it, onHandleIntent clears cancelled and does nothing
     * else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Has a cancellation been requested?
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag holds until the next request starts, so only the load or expand under
                // way reports as cancelled.
                cancelled = true;
                // Tell the loader to cancel, if it's running
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Tell the expander to cancel, if it's running
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
