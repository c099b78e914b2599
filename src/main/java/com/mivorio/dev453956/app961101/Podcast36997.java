/*
 * An activity that lists the episodes of one podcast from a Playlist, plays them through a bound
 * AudioService and shows and manages downloads through a bound AudioCacheService. In onCreate the
 * playlist is either built from resource arrays or requested from Podcast36997_PlaylistManager,
 * which answers through local broadcasts that install the result and reconcile it with the
 * service. onStart binds both services and registers four local receivers, and onStop saves,
 * unbinds and unregisters them in turn. CacheSyncTask runs after each connection and each cache
 * load, bringing the cache index in line with the files on storage and with the track that is
 * playing. Track context-menu entries carry the playlist position as their item id, and permission
 * flows keep the pending action in two fields until the result returns.
 */
package com.mivorio.dev453956.app961101;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev453956.app961101.AudioService.PlaybackState;
import com.mivorio.dev453956.app961101.CacheItem.CacheState;
import com.mivorio.dev453956.app961101.Playlist.AdvanceReason;
import com.mivorio.dev453956.app961101.Playlist.PlaylistSource;
import com.mivorio.dev453956.app961101.Playlist.RepeatMode;
import com.mivorio.dev453956.app961101.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast36997 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {

    /**
     * One helper shared by every instance of this activity. isParentReachable passes it this
     * activity and a fixed key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Gates the download and download-and-play entries that onCreateTrackContextMenu offers for
     * remote items not yet in the cache.
     */
    private static boolean downloadEnabled = true;

    /**
     * Player type tag this activity writes onto AudioService.playerType whenever it hands the
     * service a playlist, and into the play and start intents it builds.
     */
    private static final int PLAYER_TYPE_INTERNAL = 2;
    /**
     * One day, 24 * 60 * 60 * 1000 ms. Passed as the maximum age when the saved playlist file is
     * loaded in onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Builds a PendingIntent that sends PLAY to AudioService with the track index, the player
     * type, the playlist id when there is a playlist, the manager's action prefix and an optional
     * title. It also nests a second PendingIntent that starts the manager's load of the saved
     * playlist file. The download-and-play menu entry hands the result to the cache service as the
     * intent to fire when the download ends.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int index, String label, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", PLAYER_TYPE_INTERNAL);
        if (playlist != null) {
            // With a null playlist the id extra is left out entirely; the track index is still
            // sent.
            intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX", Podcast36997_PlaylistManager.getActionPrefix());
        // A null or empty label leaves the title extra out, so whoever reads it has to handle its
        // absence.
        if (label != null && !label.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app961101.extra.TITLE", label);
        }
        Intent loadIntent = Podcast36997_PlaylistManager.createLoadIntent(context, "Podcast36997_playlist.json");
        // PendingIntents that differ only in their extras count as the same one, and with flags 0
        // the existing one comes back with its old extras. A fresh request code for each call
        // keeps every nested load intent separate.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        // The caller picks the request code. onContextItemSelected takes a new one from
        // RequestCodes.next() on each call, so two queued downloads do not share one play intent
        // with the index of whichever came first.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Starts as STREAM and is replaced in each onStart by the default play mode from
     * PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Assigned in onCreate. The broadcast receivers and service callbacks read its adapter
     * directly.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The playlist the list shows. It is replaced by manager broadcasts, swapped for the service's
     * own object when the two match on connect, and stays null until the manager delivers one when
     * the list is loaded from file.
     */
    private Playlist playlist;
    /**
     * The text last passed to setTrackTitle. It is kept in the instance state and written back to
     * the title view in onCreate.
     */
    private String statusText;

    /**
     * A single toast reused by setRepeatMode. Quick repeated taps change its text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    private int lastTrackPosition = -536870913;
    private int lastPlaylistPosition = -536870913;

    /**
     * Whether the refresh menu item is kept. It is true for an expandable playlist and survives
     * recreation through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item from the last onCreateOptionsMenu. It is null before the menu exists and
     * whenever the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show refresh progress. startRefreshAnimation sets it when there is no
     * menu item yet, and onCreateOptionsMenu replays it once the item exists.
     */
    private boolean refreshAnimating;
    /**
     * Result of Playlist.isExpandable on the track types and files arrays. It decides between
     * loading from file and building from resources in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private CacheIndex cacheStatusSource;

    /**
     * Each of the sharing and system-sound flags gates its own branch in onCreateTrackContextMenu
     * or onContextItemSelected. With false, a selection in that group returns true without doing
     * anything.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Set by onToolbarSwatchReady only when the swatch is not -1, so a missing swatch keeps the
     * previous color.
     */
    private int toolbarColor;
    /**
     * -1 means the title index has not been looked up. onCreate fills it from AppTitles, and the
     * share actions use it for their fallback text.
     */
    int titleIndex = -1;

    private AudioCacheService cacheService;
    /**
     * Each tick flips the current-time view. blinkVisible starts false, so the first tick hides
     * the view and sets the flag to true, and the second tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    // Moves the seek bar along with playback, once a second while playing.
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing is posted when the service is not bound or the seek bar is gone after
            // onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar still gets -1,
                    // which ProgressBar.setProgress clamps to the bottom of its range, and the
                    // label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself one second later only while the service reports
                    // playing. A pause or stop ends the loop, and something has to post it again
                    // to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList uses it first resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * The sound action and playlist index waiting on a permission dialog, the permission request
     * or the write-settings screen. -1 means nothing is pending. Both survive recreation through
     * the instance state because those results can arrive in a new instance.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The track info dialog's content view and the strings onPrepareDialog shows in it. They are
     * saved in the instance state so the dialog can be refilled after recreation.
     */
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog is up. onPrepareDialog reads
     * it to pick a loader, and it is saved as a parcelable.
     */
    AudioItem pendingTrack;
    /**
     * The running loader. It is nulled when its result is shown, so cancelling the progress dialog
     * afterwards has nothing to stop.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared against a stream uri by isNewHtml and restored from the instance state. It is
     * volatile so a write from one thread is seen by a read on another.
     */
    volatile String lastBadHtml;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the stored repeat mode and the current shuffle mode. NOT_LOADED falls back to
     * a full expansion, and an ERROR carrying ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is true when the bound service has no
                // playlist or holds one matching the shown list, so a service playing some other
                // list is not switched over.
                boolean keepingPlaylist = audioService != null && (audioService.getPlaylist() == null  || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = storedRepeatMode();
                final ShuffleMode shuffleMode = currentPlaybackOrder();
                // The manager's static holder. A null there means nothing is installed and the
                // broadcast has no effect.
                Playlist loadedPlaylist = Podcast36997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciled before refreshList, so the adapter first draws the list with the
                    // current index and playback state carried over from the service.
                    reconcilePlaylist(playlist);
                    refreshList();
                    // Only the LOADED path saves here. The EXPANDED path does not, because
                    // expandPlaylist already asked the manager to save once it has expanded.
                    savePlaylist();
                    if (keepingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_INTERNAL;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist leads to an expansion from the resource arrays,
                // which also starts the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepingPlaylist = audioService != null && (audioService.getPlaylist() == null  || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = storedRepeatMode();
                final ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist loadedPlaylist = Podcast36997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);
                    refreshList();
                    if (keepingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_INTERNAL;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the progress that expandPlaylist started, whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The extra has to hold the exact name of a PlaylistStatus constant. valueOf
                    // throws IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and dropped in onStop like the other three receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reacts to cache service broadcasts. STATUS_CHANGE redraws the list, DELETED shows a toast
     * for a uri in this playlist, LOADED of either cache file this activity uses restarts the
     * sync, and ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // indexOfUri returns -1 for a uri outside this playlist, so deletions made for
                    // other lists raise no toast here.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast36997.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (filename != null) {
                    // Only the two files that cacheConnection preloads and activates start a sync.
                    // Loads of any other cache file are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast36997_cache.dat")) {
                        // At most one CacheSyncTask is kept. The old one is cancelled with
                        // interruption, and its loop stops at the next isCancelled check, before
                        // the replacement runs.
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheSyncTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        // Redraws at once from the index as it was loaded. The new task redraws
                        // again in onPostExecute if its pass changed anything.
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                if (statusMessage != null && statusMessage.length() > 0) {
                    Toast.makeText(Podcast36997.this, statusMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The latest sync task. onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * On a background thread, walks the playlist and brings each tracked cache entry in line with
     * the files on storage. When the audio service is bound it also matches the entries to the
     * state of the track being played. It returns whether any entry changed, so onPostExecute
     * redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateView = false;
            // Copied into a local once, so the loop keeps using the same service even if onStop
            // sets the field to null during the pass.
            final AudioCacheService cacheService = Podcast36997.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Storage availability is read once per pass, not once per item, so every item in
                // a pass sees the same answer.
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageMounted = FileUtils.isExternalStorageMounted();
                if (audioService != null) {
                    // When the service plays some other list, the items are compared against an
                    // empty item rather than that list's current track, and the playback block
                    // below is skipped by its isPlayingPlaylist guard.
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    // A cancelled pass stops between items. Changes already made to the index
                    // stay, and the return value covers only the items visited.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Untracked uris skip the file and queue checks, but the playback
                            // status block further down still runs for them.
                            boolean hasIndexItem = cacheService.isTracked(uri);
                            if (hasIndexItem) {
                                CacheItem indexItem = cacheService.getItem(uri);
                                if (indexItem.downloaded) {
                                    // When external storage is not available the file counts as
                                    // missing, so a card that is briefly unmounted clears
                                    // downloaded for every entry on this pass.
                                    boolean cacheFileExists = externalStorageAvailable && cacheService != null && indexItem.fileName != null && indexItem.fileName.length() > 0 && new File(cacheService.getFilePath(indexItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        cacheService.setFlag(uri, false);
                                        updateView = true;
                                    }
                                } else {
                                    CacheState state = indexItem.state;
                                    // A DOWNLOADED entry whose file is gone drops back to NONE.
                                    // One whose file is still there is marked as requested, so
                                    // later passes go through the downloaded branch above.
                                    if (state == CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = externalStorageAvailable && cacheService != null && indexItem.fileName != null && indexItem.fileName.length() > 0 && new File(cacheService.getFilePath(indexItem.fileName)).exists();
                                        if (!cacheFileExists) {
                                            cacheService.setStatus(uri, CacheState.NONE);
                                        } else {
                                            cacheService.setFlag(uri, true);
                                        }
                                        updateView = true;
                                    }
                                }
                                // QUEUED entries are queued again when storage is mounted, and
                                // only for remote items that are not live streams, so queued
                                // downloads resume after a restart or a remount.
                                CacheState state = indexItem.state;
                                if (externalStorageMounted && state == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current one is reset to STOPPED. For example, if
                                    // track 3 was streaming and the user starts track 5, this pass
                                    // sets 3 to STOPPED and the block below marks 5.
                                    if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                        cacheService.setStatus(uri, CacheState.STOPPED);
                                        updateView = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // Any other service state leaves the entry as it is.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheState.STREAMING);
                                        updateView = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheState.PLAYING);
                                        updateView = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound yet, only the file-existence checks run. Queued
                    // entries are not restarted and no playback status is written.
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean hasIndexItem = cacheService.isTracked(uri);
                            if (!hasIndexItem) {
                            } else {
                                CacheItem indexItem = cacheService.getItem(uri);
                                if (indexItem.downloaded) {
                                    boolean cacheFileExists = externalStorageAvailable && cacheService != null && indexItem.fileName != null && indexItem.fileName.length() > 0 && new File(cacheService.getFilePath(indexItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        cacheService.setFlag(uri, false);
                                        updateView = true;
                                    }
                                } else {
                                    CacheState state = indexItem.state;
                                    if (state == CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = externalStorageAvailable && cacheService != null && indexItem.fileName != null && indexItem.fileName.length() > 0 && new File(cacheService.getFilePath(indexItem.fileName)).exists();
                                        if (!cacheFileExists) {
                                            cacheService.setStatus(uri, CacheState.NONE);
                                        } else {
                                            cacheService.setFlag(uri, true);
                                        }
                                        updateView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService currentCacheService = cacheService;
            }
            // True when at least one entry was changed during this pass.
            return updateView;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the adapter can be told about the changes
            // directly.
            boolean changed = result.booleanValue();
            if (isCancelled() == false) {
                if (changed) {
                    if (trackList != null) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than being fixed in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Obtained in onCreate. All four receivers register on it, so they only hear broadcasts sent
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from the binder on connect and nulled in onDestroy. It stays null until the first
     * connection, which is why most callers check it.
     */
    private AudioService audioService;
    /**
     * The bind-requested and bound flags together keep onStart from binding twice. onStop unbinds
     * when either is set, which also covers a bind that has not connected yet.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Set to false in onCreate and cleared again once it has been acted on in onServiceConnected
     * or refreshList.
     */
    private boolean playFirstOnLoad;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service. The null check on audioService
            // below also covers a reference that returns null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Which playlist wins: a service with no playlist or an empty one is given this
                // list, and a service on a matching playlist lends its own object to the activity
                // and the adapter, so both share one current index and state. A service playing a
                // different non-empty list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_INTERNAL;
                    audioService.setPlaylistActive(true);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_INTERNAL;
                    audioService.setPlaylistActive(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The sync is restarted now that the service's playback state can be matched
                // against the cache entries.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // An index from the launching intent takes precedence over playFirstOnLoad. Both
                // are cleared here so that the rebinding each onStart does cannot start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Rebuilds the options menu so that goto_current_track reflects the service that just
            // connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its value until the next
            // connection replaces it or onDestroy nulls it.
            audioBound = false;
        }
    };

    private boolean cacheBindRequested;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is preloaded and this activity's own file made active. onStart
            // repeats both calls when the service is already bound.
            cacheService.preloadFile("audio_cache.dat");
            cacheService.setActiveFile("Podcast36997_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setPlaylistActive(true);
                }
            }
            // The adapter uses the service as its cache index to show each row's download state.
            // It is detached again on disconnect and in onStop.
            EpisodeAdapter adapter = (EpisodeAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(cacheService);
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatusSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(null);
            }
        }
    };

    /**
     * Builds a placeholder playlist with this list's name, a manual source, the current shuffle
     * mode, the stored repeat mode and the episode activity class, and puts it in the manager's
     * holder. It then asks the manager to expand the four resource arrays and save the result to
     * the playlist file. The outcome returns as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING, and both stop the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36997_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast36997/podcast_playlist_961101_453956_36997";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = currentPlaybackOrder();
        expander.repeatMode = storedRepeatMode();
        expander.activityClassName = "com.mivorio.dev453956.app961101.Podcast36997_Episode";
        Playlist managerPlaylist = expander.build();
        // The holder is filled before the service is started. PlaylistManagerReceiver later reads
        // the same holder back.
        Podcast36997_PlaylistManager.setCurrentPlaylist(managerPlaylist);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36997_track_files);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36997_track_titles);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36997_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36997_track_types);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast36997_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the shown playlist in the manager's holder and asks the manager to write it to the
     * playlist file. Completion is reported as PLAYLIST_SAVED, or as ERROR with ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.action.SAVE", null, this, Podcast36997_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast36997_playlist.json");
        Podcast36997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file. onCreate passes one day normally and 0
     * when it is recreated while the track info dialog is showing or loading, and onRestart passes
     * one day. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.action.LOAD", null, this, Podcast36997_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast36997_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog: the finished info dialog and the
     * progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True for any non-null text that differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri such as "x" gives true, and a null argument always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Loader callbacks may not run on the main thread, so all dialog work is posted to
     * mainHandler. The task and the pending item are cleared first, so a later cancel of the
     * progress dialog finds no task to stop.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    // With no stream info, only the item title is shown. The stats text is
                    // blanked, so onPrepareDialog hides that section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes under the item title after two line breaks.
                        // For example, "Ep 1" and "Song" become "Ep 1", a blank line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + streamInfo.getSongTitle() : item.title;
                        StringBuilder shoutcastBlock = new StringBuilder();
                        // online is treated as a flag, and any non-zero value selects the online
                        // text.
                        shoutcastBlock.append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBlock.append(lineSep);
                        shoutcastBlock.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
                        shoutcastBlock.append(lineSep);
                        shoutcastBlock.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
                        shoutcastBlock.append(lineSep);
                        shoutcastBlock.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
                        shoutcastBlock.append(lineSep);
                        shoutcastBlock.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        trackInfoShoutcast = shoutcastBlock.toString();
                    }
                    // Year, artist and album are blanked so onPrepareDialog hides those rows. The
                    // description comes from the item and the scroll goes back to the top.
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag has to be set before showDialog, because onPrepareDialog only fills
                    // the view while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play intent, so that the index
                    // sent refers to it. The index is the list's current one, or 0 when there is
                    // no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_INTERNAL;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", PLAYER_TYPE_INTERNAL);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode order = currentPlaybackOrder();
                String msg;
                if (order == ShuffleMode.SEQUENTIAL) {
                    order = ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode current = playlist != null ? playlist.repeatMode : RepeatMode.OFF; // cycles from the list's mode
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step. For example, pressing it in ONE_TRACK switches to
                // ALL_TRACKS and shows the repeating-all message.
                switch (current) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the bound service and to the shown list, and stores its constant name
     * under REPEAT_MODE, where storedRepeatMode reads it back when the next list is built. commit
     * writes synchronously. A null or empty message shows no toast, which is what the options-menu
     * path passes.
     */
    private void setRepeatMode(RepeatMode repeatMode, CharSequence msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg == null || msg.length() <= 0) {
        } else {
            if (msg == null || msg.length() <= 0) {
            } else {
                // The toast is created once and reused. setText followed by show replaces any
                // message still on screen.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds the share text as title, then the album, artist and date that are present in
     * brackets, then the uri, all inside the listening_to string. For example, title "Ep 1", no
     * album, artist "Host" and a year give "Ep 1 (Host, <short date>) <uri>". With no title, only
     * the uri is used. A date DateParser cannot read is shown as it stands.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.date;
            int length = title != null ? title.length() : 0;
            int album_length = album != null ? album.length() : 0;
            int artist_length = artist != null ? artist.length() : 0;
            int year_length = year != null ? year.length() : 0;
            if (length > 0) {
                track = title;
                if (album_length > 0 || artist_length > 0 || year_length > 0) {
                    track += " (";
                    if (album_length > 0) {
                        track += album;
                        if (artist_length > 0) {
                            track += ", " + artist;
                        }
                        if (year_length > 0) {
                            Date date = DateParser.parse(year);
                            track += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }
                    } else if (artist_length > 0) {
                        track += artist;
                        if (year_length > 0) {
                            Date date = DateParser.parse(year);
                            track += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }
                    } else if (year_length > 0) {
                        Date date = DateParser.parse(year);
                        track += (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                    }
                    track += ")";
                }
                if (track.length() > 0) {
                    track += " ";
                }
                track += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                track = item.uri;
            }
        }
        // A null item, or one with neither a title nor a uri, still gives the listening_to string,
        // with an empty argument.
        return getString(R.string.listening_to, track);
    }

    private void setTrackTitle(String title) {
        // Stored first so that the text survives recreation even when the view cannot be found.
        statusText = title;
        // The view is looked up lazily and cached. onStop and playTrack null the cache, which
        // forces a fresh lookup on the next call.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily on first use, the same way as the title view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The request code and index are recorded first, so that the permission callback and the
     * rationale dialog can find them later. Without storage permission it either asks at once or
     * explains first. With the permission it dispatches straight to setSystemSound and clears the
     * pending pair. The request code doubles as the permission request code, so
     * onRequestPermissionsResult switches on the same three constants.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (!withStoragePermission()) {
            // The rationale check is false on the first request, so the system prompt appears
            // directly. When it is true, the explanation dialog comes before the prompt.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            } else {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    // Reads the field rather than the parameter, because the click
                                    // arrives later. It still holds the same code unless another
                                    // request has replaced it in the meantime.
                                    ActivityCompat.requestPermissions(Podcast36997.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    return;
                                }
                                case Dialog.BUTTON_NEGATIVE:
                                case Dialog.BUTTON_NEUTRAL:
                                default: {
                                    // Declining or dismissing drops the pending action, so a later
                                    // permission result cannot act on a stale index.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    return;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
        } else {
            // An unrecognised code sets nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
     * and the item is not a live stream. A ringtone also needs a phone radio. Only then does it
     * start SetRingtoneService with the item, the playlist folder and the sound type. Each failure
     * shows its own toast.
     */
    private void setSystemSound(int itemIndex, int ringtoneType) {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // An out-of-range index, such as a -1 left over from a cleared pending pair, ends in
            // the could-not-get-item toast instead of a getItem call.
            AudioItem item = playlist != null ? (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null) : null;
            if (playlist != null) {
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeName = soundTypeName(ringtoneType);
                        String reason = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE
                    // blocks, and only for the ringtone type, so notification and alarm sounds can
                    // still be set on devices without a radio.
                    boolean phoneAvailable = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!phoneAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String reason = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Podcast36997.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String reason = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
                }
            } else {
                String reason = getString(R.string.error_no_playlist);
                Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = soundTypeName(ringtoneType);
            String reason = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm constants of RingtoneManager are accepted, and
     * anything else throws IllegalArgumentException. All callers here pass one of those three.
     */
    private String soundTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * The same listener is used for OK and Cancel, and it tells them apart by the which argument.
     * Back or touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Moves the list's current index first, then takes the item from the adapter. When an item and
     * the service both exist, it gives the service this list and sends PLAY with the index. With
     * audioService null, only the list's current index changes.
     */
    private void playTrack(int index) {
        final AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_INTERNAL;
                audioService.setPlaylistActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    // A stored progress of 0 or more is sent as the seek position, so 0 still goes
                    // out as SEEK_TO 0. A negative value means there is none, and the extra is
                    // left out.
                    int position = cacheService.getProgress(item.uri);
                    if (position >= 0) {
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", position);
                    }
                }

                startService(intent);
                // Clears the cached title view so that the next setTrackTitle looks it up again.
                this.trackTitleView = null;
                // Binds with the same play intent if not bound. The requested flag is set first,
                // so onStart does not bind again and onStop knows to unbind.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void registerPlaylistReceiver() {
        // Each register helper does nothing while its receiver field is set, so repeated onStart
        // calls cannot register twice. The matching unregister helper nulls the field so that the
        // next onStart registers again.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    private void registerRingtoneReceiver() {
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
    }

    private void registerCacheReceiver() {
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
    }

    private void unregisterPlaylistReceiver() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    private void unregisterRingtoneReceiver() {
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
    }

    private void unregisterCacheReceiver() {
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
    }

    /**
     * Every broadcast is ignored, errors included, unless the service is playing this list.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label, and
     * ERROR puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
            } else if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, so the bar goes to the start and the
                    // label reads 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String time = TimeFormatter.formatMillis(position);
                        currentTimeView.setText(time);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "podcast_event": the lower-cased type followed by "_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36997_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        // The scroll position and playback fields are written on every pause, so refreshList can
        // scroll back even if the process dies before the next start.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        seekBar = findViewById(R.id.seekbar);
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", PLAYER_TYPE_INTERNAL);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else if (cacheService != null) {
            cacheService.preloadFile("audio_cache.dat");
            cacheService.setActiveFile("Podcast36997_cache.dat");
        }
        registerCacheReceiver();
        registerAudioReceiver();
        registerRingtoneReceiver();
        registerPlaylistReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving it or none has arrived yet (saving null would empty the manager's holder mid-load).
        if (playlistExpandable && playlist != null && !Podcast36997_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex(null);
        }
        // Runs before the field is nulled, so the save request sees the live service. It gets null
        // if the service never connected.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        unregisterCacheReceiver();
        unregisterAudioReceiver();
        unregisterRingtoneReceiver();
        unregisterPlaylistReceiver();
        trackTitleView = null;
        seekBar = null;
        // Collapses the progress item and clears the deferred flag.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids tell onContextItemSelected which action a menu entry means, while the item id
     * carries the playlist position. The values have to stay distinct from one another.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;

    private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_STREAM_TRACK = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXTMENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXTMENU_GROUP_RESET_TIMER = 18;
    private static final int CONTEXTMENU_GROUP_DELETE_CACHED = 19;

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast36997_Episode.class);
        // The episode screen opens with CLEAR_TOP. The holder is given this exact playlist object,
        // so the screen sees the same current index and state. The launch goes through AdLoader's
        // interstitial before the intent runs.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast36997_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
        } else {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Local, non-remote, cached or null items get the play branch. For example, a
                // remote uri not yet cached gets download and stream entries, and the same uri
                // once cached gets play and delete.
                if (item == null || !item.isRemote() || item.isLocalFile() || cacheService.isCached(item.uri)) {
                    boolean isPlayingThisPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean playingTrack = isPlayingThisPlaylist && playlist.isCurrent(position);
                    PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is the service's current track and the list
                    // state is Playing.
                    if (!playingTrack || playbackState != PlaybackState.Playing)    {
                        menu.add(CONTEXTMENU_GROUP_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (playingTrack) {
                        // For the current track: pause while Playing or Preparing, stop in any
                        // state but Stopped, and rewind once the service position is past 0.
                        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                            menu.add(CONTEXTMENU_GROUP_PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(CONTEXTMENU_GROUP_STOP_TRACK, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXTMENU_GROUP_RESET_TIMER, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For any other row, rewind is offered when the cache holds a resume point
                        // greater than 0.
                        int seekPosition = cacheService.getProgress(item.uri);
                        if (seekPosition > 0) {
                            menu.add(CONTEXTMENU_GROUP_RESET_TIMER, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(CONTEXTMENU_GROUP_DELETE_CACHED, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheState downloadState = cacheService.getStatus(item.uri);
                            // Download is ruled out while the entry is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. A STREAMING entry can still be downloaded,
                            // but download-and-play is withheld for it.
                            canDownload = downloadState != CacheState.QUEUED && downloadState != CacheState.DOWNLOADING
                                    && downloadState != CacheState.DOWNLOADED && downloadState != CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXTMENU_GROUP_DOWNLOAD_TRACK, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = cacheService != null && cacheService.getStatus(item.uri) == CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CONTEXTMENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheState streamState = cacheService.getStatus(item.uri);
                        // Streaming is ruled out while the entry is STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING, so a QUEUED item can still be streamed.
                        canStream = streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
                                && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(CONTEXTMENU_GROUP_STREAM_TRACK, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    boolean isPlayingThisPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean playingTrack = isPlayingThisPlaylist && playlist.isCurrent(position);
                    // This branch asks the service directly whether it is playing or paused, where
                    // the cached branch above reads the list's state field.
                    if (playingTrack && audioService.isPlaying()) {
                        menu.add(CONTEXTMENU_GROUP_PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXTMENU_GROUP_STOP_TRACK, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXTMENU_GROUP_RESET_TIMER, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekPosition = cacheService.getProgress(item.uri);
                        if (seekPosition > 0) {
                            menu.add(CONTEXTMENU_GROUP_RESET_TIMER, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        final int childId = item.getItemId();
        // Item ids hold the playlist position from onCreateTrackContextMenu. Entries with id -1 come
        // from elsewhere and go to the base class.
        if (childId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case CONTEXTMENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(childId);
                        if (playlistItem == null) {
                            String reason = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
                        } else {
                            String msg = describeTrack(playlistItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                            }
                            // ACTION_SEND with text/plain goes to any app that accepts plain text.
                            // It is started without a chooser.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                    } else {
                        String reason = getString(R.string.error_no_playlist);
                        Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXTMENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(childId);
                    if (playlistItem != null) {
                        playlistItem.source.isLiveStream();
                        // Set before showDialog, because onPrepareDialog reads it to choose a
                        // loader for the progress dialog.
                        pendingTrack = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXTMENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // System settings access is checked first. Without it, the user is sent to the
                    // settings screen and onActivityResult resumes the flow; with it, the storage
                    // permission step follows in setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, childId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_RINGTONE, childId);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, childId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, childId);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, childId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_ALARM_SOUND, childId);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY: {
                Intent queueIntent = null;
                boolean canStart = false;
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(childId);
                    if (playlistItem != null) {
                        boolean downloadable = playlistItem.isRemote();
                        if (downloadable) {
                            if (!playlistItem.source.isLiveStream()) {
                                // A new request code per selection keeps each pending play intent
                                // apart, so two download-and-play requests each start their own
                                // track.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayIntent(this, playlist, childId, playlistItem.title,
                                        requestCode);
                                if (pendingIntent != null) {
                                    canStart = true;
                                    if (cacheService != null) {
                                        // When the cache service is bound it is called directly
                                        // with autoplay and the play intent. Otherwise the same
                                        // request goes to the service as a DOWNLOAD intent
                                        // carrying those values as extras.
                                        cacheService.enqueueDownload(playlistItem.uri, false, true, pendingIntent);
                                    } else {
                                        queueIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        queueIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", playlistItem.uri);
                                        queueIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                                        queueIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(queueIntent);
                                    }
                                } else {
                                    String reason = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(Podcast36997.this, reason, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                if (canStart) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case CONTEXTMENU_GROUP_DOWNLOAD_TRACK: {
                Intent queueIntent = null;
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(childId);
                    if (playlistItem != null) {
                        boolean downloadable = playlistItem.isRemote();
                        if (downloadable) {
                            if (!playlistItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    // Download only: the second argument is false, the same value
                                    // the sync task uses when it requeues downloads.
                                    cacheService.enqueueDownload(playlistItem.uri, false);
                                } else {
                                    boolean autoPlay = false;
                                    queueIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", playlistItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", autoPlay);
                                    startService(queueIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(childId);
                    if (playlistItem != null) {
                        // Cancelling needs a bound cache service. Without one, the selection has
                        // no effect.
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }
            case CONTEXTMENU_GROUP_STREAM_TRACK:
            case CONTEXTMENU_GROUP_PLAY_TRACK: {
                // Stream and play share one path through playTrack. The two groups differ only in
                // their menu label.
                playTrack(childId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXTMENU_GROUP_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act only when the row is the current track of the
                    // service's list. A menu left open while the track changed does nothing.
                    boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(childId);
                    if (playingTrack) {
                        audioService.playerType = PLAYER_TYPE_INTERNAL;
                        audioService.setPlaylistActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXTMENU_GROUP_STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(childId);
                    if (playingTrack) {
                        audioService.playerType = PLAYER_TYPE_INTERNAL;
                        audioService.setPlaylistActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXTMENU_GROUP_RESET_TIMER: {
                if (audioService != null && playlist != null) {
                    boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(childId);
                    boolean doRefresh = false;
                    if (playingTrack) {
                        audioService.playerType = PLAYER_TYPE_INTERNAL;
                        audioService.setPlaylistActive(true);
                        // Rewinding the current track seeks the service to 0 and clears the stored
                        // progress. For any other row, only the stored progress is reset, and only
                        // when the cache service is bound.
                        audioService.seekTo(0);
                        doRefresh = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(childId), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(childId), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXTMENU_GROUP_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(childId);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            // Deletes directly, or through a DELETE intent when the cache service
                            // is not bound. The DELETED broadcast that follows triggers the toast
                            // in the cache receiver.
                            cacheService.deleteCached(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true to consume the selection, including groups whose flag
        // kept them from acting.
        return true;
    }

    private TextView trackTitleView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshing is allowed. A progress request made before
        // the menu existed, for example by expandPlaylist in onCreate, is replayed now that the
        // item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track shows only when the service holds this list and the list has a
        // current index other than -1. onServiceConnected and the playlist receiver call
        // supportInvalidateOptionsMenu so that this runs again.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout that onCreate fills.
        AdLoader.loadBanner(Podcast36997.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Codes 1 to 3 serve both as permission request codes and as the keys setSoundWithPermission
     * switches on. 50 marks the return from the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_SET_ANY_SOUND = 50;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. The track info loaders use it to get their results back onto the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private boolean canWriteSettings() {
        // Below API level 23 (M) the check is skipped and the answer is always true.
        boolean result = true;
        final int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsThenSet(int requestCode, int index) {
        // Records the pending action, then explains the request. OK opens the write-settings
        // screen for this app's own package with code 50, while Cancel or dismiss drops the
        // pending action.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev453956.app961101"));
                            startActivityForResult(intent, REQUEST_CODE_SET_ANY_SOUND);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        case Dialog.BUTTON_NEUTRAL:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private boolean withStoragePermission() {
        // Only WRITE_EXTERNAL_STORAGE is checked. A grant is needed before any system sound is
        // set.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the settings screen, canWriteSettings is read again rather than relying
        // on resultCode. If access was granted and both pending values are set, the flow re-enters
        // setSoundWithPermission, which may then ask for storage.
        if (requestCode == REQUEST_CODE_SET_ANY_SOUND) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Intent intent = null;
                // The episode screen opens on the current track only when the service is playing
                // this list. Otherwise a toast reports that there is no current track.
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast36997_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast36997_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    String reason = getString(R.string.no_current_track);
                    Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)  {
                    final RepeatMode repeatMode = RepeatMode.OFF;
                    // A null message means no toast from the menu. The radio check state is left
                    // to the menu.
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)  {
                    final RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)  {
                    final RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshList can scroll back
                // to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on: {
                final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // followed by the current item's uri. For example, "Ep 2" and uri u give
                // listening_to("Ep 2") then " u". Without a service track it describes this list's
                // current item, and with nothing at all it falls back to the app title.
                String recent = "";
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        recent = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (recent.length() > 0) {
                            recent += " ";
                        }
                        recent += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    recent = describeTrack(playlist.getCurrentItem());
                }
                String msg = recent.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex)) : recent;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
            }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void saveListPosition() {
        // Stores the first fully visible row together with the list's state and current index.
        // Nothing is saved before the layout manager exists.
        if (trackLayoutManager != null) {
            int firstVisibleItem = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs with an empty list or when no row fits completely on screen. 0 is
            // stored instead.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and a playlist both exist and the service's playlist matches
        // this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionItem", pendingItemIndex);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change, before the base
        // class returns its object.
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    private void registerAudioReceiver() {
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
    }

    private void unregisterAudioReceiver() {
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36997_activity_title);
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        // -1 is the field's starting value and marks the title index as not yet found.
        if (titleIndex == -1) {
            titleIndex = AppTitles.getTitleIndex(this);
        }
        boolean trackInfoLoading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch pending at save time, marks the info as
            // loading. That changes the maximum age used below.
            trackInfoLoading = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        boolean loading = Podcast36997_PlaylistManager.isLoading(this);
        if (loading == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36997_track_types, R.array.Podcast36997_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start loads with a one-day maximum age. A recreation with the info
                // dialog open or loading passes 0.
                boolean forceRefresh = !showingTrackInfo && !trackInfoLoading;
                long maxAge = forceRefresh ? MILLISECS_PER_DAY : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast36997/podcast_playlist_961101_453956_36997";
                // fromResources returns an expander that already holds the four arrays. The
                // remaining fields are set on that returned object, which then builds the list.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast36997_track_files, R.array.Podcast36997_track_titles, R.array.Podcast36997_track_descriptions, R.array.Podcast36997_track_types);
                resourceExpander.source = PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = currentPlaybackOrder();
                resourceExpander.repeatMode = storedRepeatMode();
                resourceExpander.activityClassName = "com.mivorio.dev453956.app961101.Podcast36997_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // With saved state, the refresh flags were already restored above and are not
            // recomputed.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Podcast36997_track_types, R.array.Podcast36997_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Podcast36997_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(Podcast36997.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo= false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops only a running fetch and drops the pending item.
                            // With no task, the dialog simply closes.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return dialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onDestroy() {
        // The fetch is stopped and its item dropped so that no result reaches a destroyed
        // activity. The service reference is released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections (artist, album, year, stream stats and description) appears
        // with its heading and divider only when its text is non-empty, and is GONE otherwise. The
        // title falls back to the track_has_no_title text.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(trackTitle);
                    }
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    boolean useArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (useArtist) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    boolean useAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (useAlbum) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    boolean useYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (useYear) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean useShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (useShoutcast) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    boolean useDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (useDescription) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied in a posted runnable, after the new
                                // text has been laid out. Scrolling earlier would be limited by
                                // the old content height.
                                scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks a loader. A live stream uses FileMetadataTask on its uri when isNewHtml
                // allows it, and otherwise shows empty info. An asset uses AssetInfoLoader on its
                // file descriptor, and anything else uses Bad7HtmlLoader on the uri. Every path
                // ends in showTrackInfo.
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.source.isLiveStream()) {
                        boolean hasDescription = isNewHtml(item.uri);
                        if (hasDescription) {
                            pendingTrack = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoLoader loader = new AssetInfoLoader(listener);
                            trackInfoTask = loader;
                            try {
                                String folder = playlist.folder;
                                String uri = item.uri;
                                // A non-empty folder is joined with a slash, so "podcasts" and
                                // "a.mp3" give "podcasts/a.mp3". A null or empty folder uses the
                                // uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                loader.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            Bad7HtmlLoader loader = new Bad7HtmlLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // so removal happens after this prepare call has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        // Acts only for an expandable list. If the last status was EXPANDED the list is expanded
        // again, if SAVED it is reloaded with a one-day maximum age, and any other status changes
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast36997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(MILLISECS_PER_DAY);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ShuffleMode currentPlaybackOrder() {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * The repeat mode last chosen, which setRepeatMode stores; OFF when none is.
     */
    private RepeatMode storedRepeatMode() {
        // The key is absent until setRepeatMode first stores it, so OFF is the default. A stored
        // text that is not a RepeatMode constant name makes valueOf throw.
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void reconcilePlaylist(Playlist managerPlaylist) {
        // When the service's playlist matches the new one but is a different object, the current
        // track position is carried over. The position is kept if it still points at the service's
        // current item, and otherwise found by item or by uri; the playback state is copied as
        // well. A service on a non-matching list is left untouched. For example, with the service
        // at index -1 playing item X and X at index 6 in the new list, the new list's index
        // becomes 6.
        if (audioService != null && managerPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares against the playlist field, which both callers have just set to the
                // same object they pass in.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(managerPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = managerPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = managerPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 after the search leaves the new list's own current index
                    // unchanged.
                    if (managerPlaylist.isValidIndex(trackIndex)) {
                        managerPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The state is copied whether the service already holds this exact object or a
                // matching copy.
                managerPlaylist.state = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, so the new list is installed
            // there too.
            audioService.setPlaylist(managerPlaylist);
            audioService.playerType = PLAYER_TYPE_INTERNAL;
        }
    }

    private void refreshList() {
        // Nothing is drawn before onCreate has found the RecyclerView.
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            // The first call builds the adapter with this activity as all three listeners. The
            // cache index may still be null here; later calls attach it once the service is bound.
            trackList.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast36997));
        } else {
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) trackList.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    episodeAdapter.setCacheIndex(cacheService);
                }
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was
            // saved.
            int saved = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(saved);
            }
        }
        if (playlist != null && audioService != null) {
            // autoPlayTrack is reset to -1 even when nothing was started, so it only ever applies
            // to the first list delivered.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingPlaylist). The track plays when the service is stopped, or when it is
                // paused on a different playlist. A service paused on this same playlist keeps its
                // position and nothing is started.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnLoad) {
                    // With neither an auto-play index nor playFirstOnLoad, it returns before any
                    // playback decision.
                    return;
                }
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present, progress shows at once. Otherwise the flag is set, and
        // onCreateOptionsMenu starts progress when it builds the item.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the item if present and always clears the deferred flag, so a later menu
        // rebuild does not restart the progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
}
