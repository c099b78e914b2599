/*
 * An IntentService that loads, expands and saves a Playlist one queued request at a time on its
 * worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * isExpanding-style helpers can read the last status through any ContextWrapper. The current
 * playlist lives in a static field shared by all three actions: a successful load or expand
 * replaces it, and save writes it out. CANCEL skips the queue in onStartCommand and marks the
 * loader and expander that the worker thread is using, and onHandleIntent checks those marks after
 * the work returns.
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

public class Podcast36998_PlaylistManager extends IntentService {

    /**
     * PACKAGE_PREFIX is a compile-time constant, so it is already set when the action names below
     * call getPackagePrefix() during class initialisation.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getPackagePrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";
    /**
     * Name of the SharedPreferences file whose PREF_STATUS key holds the last PlaylistStatus name
     * written by setStatus.
     */
    private static final String STATUS_FILE = "com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must go through
     * these constants rather than build the names from getPackagePrefix().
     */
    protected static final String EXTRA_FILENAME = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic; it applies only when a
     * LOAD intent carries no max-age extra.
     */
    protected static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; other classes read and replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Podcast36998_PlaylistManager() {
        super("Podcast36998_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which disables the age check in loadPlaylist, so the file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Podcast36998_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A failed load ends as ERROR_LOADING; the caller reports a cancelled one.
     */
    private Playlist loadPlaylist(String filename, long maxEligibleAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that a CANCEL in onStartCommand or onDestroy
        // can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age counts from the start of the request; with a max
                // age of 86,400,000 and a timestamp 90,000,000 ms before now, the file is STALE
                // and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // a positive max age rejects files that are too old or dated in the future
                    if (maxEligibleAge > 0 && (age < 0 || age > maxEligibleAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only read once the age check passes, and AudioService is
                        // told before the caller checks for cancellation.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; the stored string is always a name
     * written by setStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast36998_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws, the
     * status ends as ERROR_SAVING and an ERROR broadcast is sent with the filename, which may be
     * null.
     */
    private void savePlaylist(Playlist theCurrentPlaylist, String filename) {
        boolean reportSuccess = false;
        if (theCurrentPlaylist != null && filename != null && !"".equals(filename)) {
            // SAVING is what onDestroy checks to leave the loader running while the file is
            // written.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(theCurrentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                reportSuccess = true;
                // SAVED is persisted before the broadcast, so a receiver that calls loadStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // reportSuccess stays false both for rejected arguments and for an IOException, so both
        // reach this branch.
        if (!reportSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows; the static status helpers depend on that.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed; filename and id are added only when
     * non-null, so a receiver may find either missing.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they need no service instance.
     */
    static boolean isExpanding(ContextWrapper oc) {
        PlaylistStatus status = loadStatus(oc);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper oc) {
        PlaylistStatus status = loadStatus(oc);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper oc) {
        PlaylistStatus status = loadStatus(oc);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every request path ends in
        // broadcastManager.sendBroadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled on destroy, but a loader that is saving is left alone so the write
        // is not cut short; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Android can deliver a null intent when the service is restarted, which is simply
        // ignored.
        if (intent != null) {
            // A CANCEL stops the request under way, not the ones handled after it.
            cancelled = false;
            // Cleared so an expander left from an earlier request cannot make this load look
            // cancelled in the check below.
            expander = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent always sends 0, which accepts
                // any age.
                long maxEligibleAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxEligibleAge);
                    // Checked after loadPlaylist returns, so a CANCEL that arrives during the load
                    // wins even when a playlist was read, and the shared playlist is left
                    // unchanged.
                    if ((!cancelled) && (loader == null || (!loader.isCancelled()))
                            && (expander == null || (!expander.isCancelled()))) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only here, after an uncancelled
                                // load that produced a playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; expansion works from it and the static is
                // replaced only when a new playlist is built.
                Playlist theCurrentPlaylist = currentPlaylist;
                if (theCurrentPlaylist != null) {
                    Resources resources = null;
                    String id = theCurrentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks saving here; a null filename still reaches
                    // savePlaylist, whose own check ends it as ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When already cancelled, the cancel is reported once and no expansion is
                    // attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, theCurrentPlaylist.id);
                        return;
                    } else if (null != theCurrentPlaylist) {
                        resources = getResources();
                    }
                    if (resources != null) {
                        // Kept in the field so a CANCEL from onStartCommand can reach it while
                        // addTracks and build run.
                        expander = new Playlist.PlaylistExpander(theCurrentPlaylist.id,
                                theCurrentPlaylist.name);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The new playlist inherits the source and cache locations and flags
                            // of the one being expanded.
                            expander.sourceDir = theCurrentPlaylist.sourceDir;
                            expander.cachePath = theCurrentPlaylist.cachePath;
                            expander.sourceFile = theCurrentPlaylist.sourceFile;
                            expander.flags = theCurrentPlaylist.flags;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static switches to the new one just after.
                        AudioService.onPlaylistExpanded(theCurrentPlaylist);
                        Intent broadcastIntent;
                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in the same request, so the status moves from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid arguments, or ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent would queue CANCEL behind the running request.
            // cancelled holds until the next request starts, so only the load or expand under way
            // ends as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }
        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
