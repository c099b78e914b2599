/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests act at once in onStartCommand on the main thread, by flagging the running loader
 * or expander. Each step goes through setStatus to SharedPreferences, so other components can poll
 * progress with the static readStatus helpers without binding to the service. The static
 * currentPlaylist passes the playlist between requests: a successful load sets it, expand builds
 * from it and replaces it, and save writes it out. Outcomes go out as local broadcasts carrying
 * the file name, playlist id or status name.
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

// Loads, expands and saves playlists in the background and reports the results by local broadcast.

public class Podcast37002_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the current job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request and polled on the worker thread; cleared at the
     * start of every handled intent.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is delivered, so
     * onHandleIntent uses it without a null check.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it, so the
     * status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static Playlist currentPlaylist;     // Remains static across creation and deletion of managers


    public Podcast37002_PlaylistManager() {
		super("Podcast37002_PlaylistManager");
	}

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is; without this
     * extra, onHandleIntent would apply its 86400000 ms default.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37002_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the age check
     * passes; every null return leaves a reason in status: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist pl = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
	            	long saveTime = loader.timestamp;
	                long age = now - saveTime;
	                // A max age of 0 or less disables the check; otherwise the age must lie in
	                // 0..maxAge. With 86400000, a file saved 2 hours earlier (age 7200000) is
	                // read, one saved 25 hours earlier (90000000) is STALE, and a timestamp later
	                // than now gives a negative age and is also STALE.
	                if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
	                	pl = loader.readPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService is notified here, inside the load, before onHandleIntent
	                    // checks for cancellation or stores currentPlaylist.
	                    AudioService.onPlaylistLoaded(pl);
	                } else {
	                    setStatus(PlaylistStatus.STALE);
	                }
	            } else {
	                // A failed load ends as ERROR_LOADING; the caller reports a cancelled one.
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is caught ahead of its superclass IOException, so a missing
            // file gets its own status instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet. valueOf needs an exact constant name,
     * which holds because setStatus stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ string below starts with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.";
    }

    /**
     * Because the field is static, this replaces the playlist that later EXPAND and SAVE requests
     * work on, even when no service instance exists.
     */
    static void setCurrentPlaylist(Playlist newCurrent) {

        currentPlaylist = newCurrent;
    }

    private void savePlaylist(Playlist pl, String fileName) {
        // A null playlist, or a null or empty name, is reported as ERROR_SAVING without touching
        // any file.
        if (pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The fresh loader is stored in the field, so a cancel arriving meanwhile targets the
            // save; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast Playlist Saved event
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Persists the name synchronously with commit, so a readStatus call right after this returns
     * already sees the new value; mode 0 is a private preferences file.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, and adds the file name and playlist id only when they are
     * non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so any component can call them, and
     * they answer even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }   // Set loader to state cancelled
                if (expander != null) { expander.cancel(); }     // Cancel expansion
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled here; only a load that is pending or running
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;       // Cancel load
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();     // Cancel expansion
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A cancel stops the request under way, not the ones handled after it.
            cancelled = false;
            // Clearing it keeps an expander from an earlier request from making this load look
            // cancelled in the check below.
            expander = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load; an empty name
                // then moves it straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms (24 hours); buildLoadIntent always sends
                // 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist pl = loadPlaylist(fileName, maxAge);
                    // Cancellation is tested before the result, so a late cancel still reports
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist then
                    // stays as it was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (pl == null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(intent1);
                    } else {
                        if (pl != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on this success path.
                            currentPlaylist = pl;
                            intent1.putExtra(EXTRA_FILENAME, fileName);
                            intent1.putExtra(EXTRA_ID, pl.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Expansion works on whatever the last load or expansion left in currentPlaylist;
                // with none, it fails at once with neither an id nor a file name in the error.
                Playlist plOld = currentPlaylist;
                if (plOld == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = plOld.id;
                    // The caller must supply all four string-array resource ids, since each is
                    // passed to getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns the save off here; a missing name still requests a
                    // save, which savePlaylist then rejects with ERROR_SAVING.
                    final boolean saveAfterwards = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrives after this
                    // request started skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (plOld != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is given the old playlist's id and name, and the lines
                            // below copy its author, link, description and image URL.
                            expander = new Playlist.PlaylistExpander(plOld.id, plOld.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = plOld.author;
                                expander.link = plOld.link;
                                expander.description = plOld.description;
                                expander.imageUrl = plOld.imageUrl;
                                // addTracks returns the expander to allow chaining
                                pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during the build reports CANCELLED_EXPANDING even if
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled()) { // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced with the expanded one below.
                        AudioService.onPlaylistExpanded(plOld);
                        if (pl != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            intent1.putExtra(EXTRA_ID, pl.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // and then SAVED or ERROR, while status moves on from EXPANDED to SAVING.
                        if (saveAfterwards) {
                            savePlaylist(pl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Action names matched in onStartCommand and onHandleIntent; only LOAD has a builder method in
     * this class.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.action.CANCEL";

    /**
     * Preferences file and key through which setStatus and readStatus share the status across
     * components.
     */
    static final String STATUS_PREFS_NAME = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

	static final String EXTRA_FILENAME = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME";
	static final String EXTRA_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Local broadcasts sent through broadcaster, each with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
