/*
 * Runs playlist load, expand and save requests on a queued background worker, one at a time, and
 * reports each outcome through local broadcasts. Each step sets a PlaylistStatus that is kept in a
 * field and also written to private SharedPreferences, so the static helpers such as isLoading can
 * read it from any context. A load reads a file through PlaylistLoader and can reject it as stale
 * or missing. An expand appends tracks from resource string arrays to the current playlist through
 * PlaylistExpander and can then save the result, and a save writes the current playlist. CANCEL is
 * handled in onStartCommand, so it can flag the request already running.
 */
package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app961101.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app961101.Playlist.PlaylistLoader;
import com.mivorio.dev453956.app961101.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37001_PlaylistManager extends IntentService {
    /**
     * Shared by the service and its static callers; it is replaced only after a successful load or
     * expand, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and mark the
     * loader or expander cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and cleared at the start of each handled request, so it only affects
     * the request under way.
     */
    private volatile boolean cancelled;

    public Podcast37001_PlaylistManager() {
        super("Podcast37001_PlaylistManager");
    }
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null on cancel, loader error, stale file or exception. A loader error ends as
     * ERROR_LOADING; the caller reports a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        long now;
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when the load
                // began, not from when it finished.
                now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                else {
                    long age = now - playlistLoader.timestamp;

                    // With the one-day default of 86,400,000 ms, a file stamped two hours earlier
                    // has age 7,200,000 and loads. A stamp later than now gives a negative age and
                    // counts as stale, and a limit of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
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
     * The field feeds broadcastError, and the preference is written with commit, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // This name is getActionPrefix() without its trailing dot, which is the same name
        // getStatus derives.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.";
    }

    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Dropping the last character removes the prefix's trailing dot, which gives the
        // preferences file that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // If the key is absent, the result stays UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
            }
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.LOAD",
                null, context, Podcast37001_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME",
                fileName);
        // A max age of 0 turns the stale check off, so intents made here load a file of any age.
        // An intent that lacks this extra gets the one-day limit instead.
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading and also as saving, since an expand can end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null or empty file name, or an IOException from save all fall through
        // to ERROR_SAVING and an error broadcast carrying the file name.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcast_intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The broadcast carries the current status field, so every caller sets the status first. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast_intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while SAVING, so a save under way is never marked cancelled,
        // while an expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                        playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.CANCEL".equals(action)){
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A cancel stops the request under way, not the ones handled after it.
        cancelled = false;
        // Clearing the previous expander keeps the cancel check after a load from reading an old
        // expander's state.
        playlistExpander = null;

        final String action = intent.getAction();

        if ("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME");
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // This is checked after loadPlaylist returns, so a cancel overrides the ERROR_LOADING
            // that loadPlaylist set for a cancelled loader.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS", status.name());
                broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast_intent);
                return;
            }

            if (playlist != null) {
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", filename);
                broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast_intent);
            }

            return;
        }

        if ("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = currentPlaylist;

            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            final int filesResId = intent.getIntExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descResId = intent.getIntExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFilename = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME");
            // A null file name passes the empty-string test; savePlaylist then rejects it and ends
            // in ERROR_SAVING.
            final boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A CANCEL that arrived before this point stops the expand before any resource array
            // is read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            else if (originalPlaylist != null) {
                final Resources res = getResources();

                if (res != null) {
                    playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The original track arrays are given to the expander before addTracks,
                        // so the built playlist starts from the current tracks.
                        playlistExpander.fileNames = originalPlaylist.fileNames;
                        playlistExpander.descriptions = originalPlaylist.descriptions;
                        playlistExpander.titles = originalPlaylist.titles;
                        playlistExpander.trackTypes = originalPlaylist.trackTypes;
                        PlaylistExpander expander = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                        expandedPlaylist = expander.build();
                    }
                }
            }

            // A cancel during addTracks or build takes priority over any playlist that was
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            }
            else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the original playlist, before currentPlaylist switches to
                // the expanded one.
                AudioService.onPlaylistExpanded(originalPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast_intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }

                // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get that first
                // and then PLAYLIST_SAVED or an error.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            }

            return;
        }

        if ("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set again inside savePlaylist, and whatever currentPlaylist holds when
            // this runs is what gets written.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME"));
            return;
        }
    }
}
