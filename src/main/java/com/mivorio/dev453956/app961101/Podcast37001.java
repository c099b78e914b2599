/*
 * Shows a podcast episode list and drives playback and downloads through two bound services:
 * AudioService plays audio, and AudioCacheService tracks downloaded files and saved positions. The
 * Playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Podcast37001_PlaylistManager, which reports back through a local broadcast
 * and its static current-playlist slot. The activity then hands that list to the EpisodeAdapter
 * and, when the lists match, to the audio service. onStart binds both services and registers four
 * receivers; onStop saves the playlist, cancels PlaylistSyncTask, unbinds and unregisters. Row
 * context menus, the toolbar menu and the transport buttons become service intents, while
 * PlaylistSyncTask reconciles cache states with files on disk and with the playing track.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own episode-click and
 * context-menu listener for EpisodeAdapter. All these callbacks, the broadcast receivers and the
 * service connections run on the main thread and share the fields below; PlaylistSyncTask is the
 * one piece that reads them from a worker thread.
 */
public class Podcast37001 extends
    MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {

    /**
     * The playlist manager gets the same file name for load, save and expand, and the loader
     * intent nested in createPlayPendingIntent also uses it. All four therefore read and write one
     * stored playlist.
     */
    private static final String CURRENT_PLAYLIST_FILE = "Podcast37001_playlist.json";
    /**
     * The cache service preloads this file when it connects and in onStart. A LOADED broadcast
     * naming this file, or PLAYLIST_CACHE_FILE, restarts PlaylistSyncTask.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Set as the cache service's active file in both places where AUDIO_CACHE_FILE is preloaded.
     */
    private static final String PLAYLIST_CACHE_FILE = "Podcast37001_cache.dat";
    /**
     * Action for the manager intent built in expandPlaylist; the manager answers with
     * BROADCAST_PLAYLIST_EXPANDED or an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private static final String LOAD_EXPANDED_PLAYLIST_INTENT_ACTION = "com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.EXPAND";
    /**
     * savePosition writes these three keys to the activity's private preferences. refreshList
     * reads only LIST_INDEX_KEY back, to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Extras placed on play intents sent to AudioService: the playlist index to start and the
     * PLAYER_TYPE value.
     */
    private static final String INTENT_EXTRA_PLAYER_TYPE = "com.mivorio.dev453956.app961101.extra.PLAYER_TYPE";
    private static final String INTENT_EXTRA_TRACK_INDEX = "com.mivorio.dev453956.app961101.extra.TRACK_INDEX";

    // player type passed to the audio service
    private static final int PLAYER_TYPE = 2;

    /**
     * Both ways of building the playlist set this as the expander name: the direct build in
     * onCreate and the template in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Podcast37001/podcast_playlist_961101_453956_37001";
    /**
     * Extras that createPlayPendingIntent adds next to the track index: the playlist id, the
     * manager's action prefix, the title and a nested PendingIntent for loading the playlist file.
     */
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app961101.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String INTENT_EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT";
    private static final String INTENT_EXTRA_TITLE = "com.mivorio.dev453956.app961101.extra.TITLE";

    // one day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Builds the PendingIntent that starts playback of one track through AudioService, for example
     * after a download finishes. The caller's requestCode keeps intents for different tracks
     * apart: with flags 0, Android returns an existing PendingIntent that matches on action,
     * component and data, and extras are not compared. So reusing a code would fire the old track
     * index. The loader PendingIntent nested in the extras gets its own code from
     * RequestCodes.next() for the same reason.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackById, String title, int requestCode) {
        final Intent intent = new Intent(
            "com.mivorio.dev453956.app961101.audio.action.PLAY", null,
            context, AudioService.class);

        // The index is a playlist position; the service starts that entry of the playlist
        // identified by INTENT_EXTRA_PLAYLIST_ID.
        intent.putExtra(INTENT_EXTRA_TRACK_INDEX, trackById);
        intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, PLAYER_TYPE);

        // With no playlist the id extra is left out, and the intent carries only the index and the
        // manager details.
        if (playlist != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
        }

        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast37001_PlaylistManager.getActionPrefix());

        // A null or empty title is left out rather than stored as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra(INTENT_EXTRA_TITLE, title);
        }

        // The manager's load intent for CURRENT_PLAYLIST_FILE is wrapped as a service
        // PendingIntent and stored as an extra, so whoever fires the play intent can also fire the
        // load.
        final Intent loaderIntent = Podcast37001_PlaylistManager.createLoadIntent(context, CURRENT_PLAYLIST_FILE);
        final PendingIntent loaderPI = PendingIntent.getService(context, RequestCodes.next(), loaderIntent, 0);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_LOAD_INTENT, loaderPI);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // Broadcast events sent by playlist manager

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry a PlaylistStatus name in the manager's STATUS extra;
     * PlaylistManagerReceiver converts it with valueOf.
     */
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.broadcast.ERROR";

    // context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id names one context-menu action. onCreateTrackContextMenu adds items with the
     * group as the action and the item id as the playlist index, and onContextItemSelected
     * switches on the group.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // permission request codes
    private static final int CODE_SET_RINGTONE_PERMISSION = 1;
    /**
     * These codes serve as the type argument of setTrackSoundWithPermission and as the request
     * code of the storage-permission request, so onRequestPermissionsResult can map a result
     * straight back to a sound type.
     */
    private static final int CODE_SET_NOTIFICATION_PERMISSION = 2;
    private static final int CODE_SET_ALARM_PERMISSION = 3;
    /**
     * Request code for the write-settings screen opened by requestFileSavePermission.
     * onActivityResult checks only for this code, and the value stays apart from the sound-type
     * codes.
     */
    private static final int CODE_SET_SYSTEM_PERMISSION = 50;

    /**
     * Each receiver field is non-null only while the receiver is registered. The register methods
     * skip when it is set, and the unregister code nulls it so the next onStart registers again.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static final String INTENT_EXTRA_SEEK_TO = "com.mivorio.dev453956.app961101.extra.SEEK_TO";

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy. onStop
     * unbinds without clearing it.
     */
    private AudioService audioService;

    /**
     * Holds only the newest PlaylistSyncTask. Every restart cancels the one stored here first, so
     * a single pass runs at a time from this activity's point of view.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    // track info dialog
    private static final int DIALOG_TRACK_INFO = 2;

    // progress dialog shown while track info is loaded
    private static final int DIALOG_START_TRACK_INFO = 3;
    /**
     * Decided in onCreate from Playlist.isExpandable and kept across recreation. It makes onStop
     * save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, refreshList or the audio connection plays track 0 and
     * then clears it.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";

    private static final String REFRESH_FOR_EXPANSION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Saved so a permission flow that outlives the activity, such as the write-settings screen,
     * still finds its sound type and track index when the result arrives.
     */
    private static final String PENDING_PERMISSION_TYPE_KEY = "PendingPermissionRequest";
    private static final String PENDING_PERMISSION_INDEX_KEY = "PendingPermissionItem";
    /**
     * Intent extra read in onCreate into autoPlayTrack; -1 means no track was requested.
     */
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Extra holding the error text on cache-service and audio-service ERROR broadcasts.
     */
    private static final String ERROR_MESSAGE_KEY = "com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE";
    /**
     * The track uri, both on cache broadcasts and on the download and delete intents this screen
     * sends when the cache service is not bound.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app961101.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev453956.app961101.extra.AUTOPLAY";

    /**
     * Track info
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents. showTrackInfo fills them, onPrepareDialog shows each non-empty
     * one, and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before DIALOG_START_TRACK_INFO is shown and
     * cleared when the dialog result is shown or cancelled. It is saved as a Parcelable, so
     * onCreate treats info as still pending.
     */
    AudioItem pendingInfoItem;

    /**
     * The running info loader, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared in isDifferentFromLastHtml; volatile makes a write from any thread visible to
     * the main-thread reads.
     */
    volatile String lastBadHtml;

    // Common track management UI
    protected RecyclerView recyclerView;
    /**
     * Kept so savePosition can read the first fully visible row and refreshList can scroll back to
     * it.
     */
    protected LinearLayoutManager layoutManager;

    // overflow menu refresh item
    private MenuItem refreshMenuItem;
    /**
     * Records that a spin was asked for while the menu item did not exist yet; onCreateOptionsMenu
     * starts the spin once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * True for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * The list this screen shows. A LOADED or EXPANDED broadcast replaces it, and so does the
     * audio service's own list object when that list matches on connect.
     */
    private Playlist playlist;
    // audio cache data
    private CacheIndex cacheData;
    /**
     * Looked up lazily with findViewById. playTrack and onStop null trackTitleView, and onStop
     * nulls seekBar, so both are fetched again after the layout may have changed.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int toolbarColor;
    private String statusText;
    /**
     * Index from AppTitles, used for the share fallback text; -1 means it has not been looked up
     * yet.
     */
    int titleIndex = -1;
    // used to track pending permission request
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * The play mode from PodcastPreferences, read in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is created lazily and reused, so repeated repeat-mode changes replace the text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * All three start false and gate the ringtone, notification and alarm items in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Created during field initialisation on the main thread, so Runnables posted from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent. It is consumed at most once, by refreshList
     * or the audio connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Construct the intent filter for broadcasts from the cache service
     * and register the receiver
     */
    private void registerCacheReceiver() {

        // Registering the same receiver twice would deliver each broadcast twice, so a registered
        // receiver is kept as it is.
        if (cacheReceiver != null) {

            return;
        }

        final IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");

        filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
        filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
        // An intent filter accepts a broadcast only if the filter lists all of the broadcast's
        // categories, so adding the default one lets senders that set it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        cacheReceiver = new AudioCacheServiceReceiver();

        if (cacheReceiver != null) {

            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
    }

    /**
     * Unregister the receiver for broadcasts from the cache service
     */
    private void unregisterCacheReceiver() {

        if (cacheReceiver != null) {

            // Nulling the field lets registerCacheReceiver register a fresh receiver on the next
            // onStart.
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
    }

    /**
     * Construct the intent filter for broadcasts from the audio service
     * and register the receiver
     */
    private void registerAudioReceiver() {

        // Same guard as the cache receiver: at most one audio receiver is registered.
        if (audioServiceReceiver != null) {

            return;
        }

        final IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");

        filter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();

        if (audioServiceReceiver != null) {

            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }

    /**
     * Unregister the receiver for broadcasts from the audio service
     */
    private void unregisterAudioReceiver() {

        if (audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is missing and a request or rationale dialog has
     * started; the caller must then stop. The answer arrives in onRequestPermissionsResult with
     * type as the request code. The pending fields are set before anything else, so the dialog and
     * the result handler can read them.
     */
    private boolean startPermissionRequest(int type, int index) {

        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // OK asks the system with pendingPermissionType as the request code.
                            // Cancel, or any other button, drops the pending request.
                            switch (which) {

                                case DialogInterface.BUTTON_NEGATIVE:

                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;

                                    break;

                                case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Podcast37001.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);

                                    break;

                                default:

                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;

                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

            // The caller waits for the permission result instead of starting the service now.
            return true;
        }

        // Permission already granted: the caller can go ahead at once.
        return false;
    }

    /**
     * Maps the permission-code type to a RingtoneManager type: 1 to ringtone, 2 to notification, 3
     * to alarm. When a permission request had to start, the pending fields stay set for the result
     * callback; otherwise the service starts and the fields are reset.
     */
    private void setTrackSoundWithPermission(int type, int index) {

        if (startPermissionRequest(type, index)) {

            return;
        }

        switch (type) {

            case CODE_SET_RINGTONE_PERMISSION:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case CODE_SET_NOTIFICATION_PERMISSION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CODE_SET_ALARM_PERMISSION:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * runnable to update status text
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null
                || seekBar == null) {

                return;
            }

            // A position of -1 shows 0:00 in the time view; any other value is formatted by
            // TimeFormatter.
            final int position = audioService.getPosition();

            if (position != -1) {

                seekBar.setProgress(position);
                if (timeCurrentView == null) {

                    timeCurrentView = findViewById(R.id.time_current);
                }

                if (timeCurrentView != null) {

                    timeCurrentView.setText(TimeFormatter.formatMillis(position));
                }

            } else {

                seekBar.setProgress(position);
                if (timeCurrentView == null) {

                    timeCurrentView = findViewById(R.id.time_current);
                }

                if (timeCurrentView != null) {

                    timeCurrentView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {

                // Posting through the seek bar runs the next update on the UI thread, about 1000
                // ms later.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * audioBound becomes true once the connection is up; audioBindRequested covers the time
     * between bindService and the callback. Together they keep onStart and playTrack from binding
     * twice, and onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    // true when audio binding requested but not yet complete
    private boolean audioBindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder gives access to the running service through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            if (playlist != null
                && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service holds no list or an empty one, this screen's list becomes the
                // service's list and is marked active.
                if (servicePlaylist == null
                    || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setPlaylistActive(true);

                } else {

                    // When the service already holds a matching list, this screen takes over the
                    // service's object, so the current index and state come from the live player,
                    // and the adapter is pointed at it.
                    if (playlist.matches(servicePlaylist)) {

                        // use already loaded playlist, which has correct current
                        // track
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setPlaylistActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Each connection cancels the previous sync pass and starts a new one. Only the
                // latest task is kept in syncTask, and that is the one onStop cancels.
                if (syncTask != null) {
                    syncTask.cancel(true);
                }
                syncTask = new PlaylistSyncTask();
                if (syncTask != null) {

                    syncTask.execute();
                }

                // The track from the launching intent wins over pendingAutoPlay; both are cleared,
                // so auto-play happens once per launch.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {

                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilding the options menu re-runs onPrepareOptionsMenu, which shows
            // goto_current_track only when the service holds this list with a current track.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService keeps its reference after a disconnect; only the bound flag changes.
            audioBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. On connect it loads the cache files, gives the adapter the
     * index and re-syncs. On disconnect the adapter loses the index, so rows stop showing cache
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache files are loaded and the playlist cache file made active before the
            // adapter and sync task read from the service.
            cacheService.preloadFile(AUDIO_CACHE_FILE);
            cacheService.setActiveFile(PLAYLIST_CACHE_FILE);
            // If the audio service already holds a matching list, it is marked active again now
            // that the cache is present.
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist())) {

                audioService.setPlaylistActive(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setCacheIndex(cacheService);
            }

            // The cache index is now available, so a fresh sync pass can compare each tracked item
            // with the files on disk.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new PlaylistSyncTask();
            if (syncTask != null) {

                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // The adapter is pointed away from the lost service, so rows no longer read cache
            // state from it.
            cacheBound = false;
            cacheData = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setCacheIndex(null);
            }
        }
    };
    /**
     * Set when the cache service has been started and bound but has not yet connected, so a second
     * onStart does not start and bind again; onStop clears it.
     */
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    /**
     * Each tick flips blinkVisible and shows or hides the elapsed-time view, so the time blinks.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (timeCurrentView != null) {

                if (blinkVisible) {

                    timeCurrentView.setVisibility(View.VISIBLE);

                } else {

                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Asks the playlist manager service to load CURRENT_PLAYLIST_FILE, passing the age limit as
     * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver expands the playlist on NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {

        final Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.LOAD", null,
            Podcast37001.this, Podcast37001_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Loader callbacks may call this off the main thread, so the task references are cleared at
     * once and all dialog work is posted to the handler. The title becomes the item title, plus
     * two line separators and the stream's song title when one is present: item "Show" and song
     * "Intro" give "Show", a blank line, then "Intro".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_START_TRACK_INFO);

                    // The empty StreamInfo is compared by reference, so only that object or null
                    // leads to the title-only dialog.
                    if (info == null
                        || info == StreamInfo.empty()) {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {

                        final String sep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {

                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();

                        } else {

                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream details: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each from a formatted string
                        // resource.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every info result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, so onPrepareDialog, which runs inside
                    // showDialog, fills in the views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to pick
     * between showing empty stream info at once and starting a FileMetadataTask.
     */
    private boolean isDifferentFromLastHtml(String item) {

        boolean ret = (item != null && !item.equals(lastBadHtml));

        return ret;
    }

    /**
     * Common method to set repeat mode for service, playlist
     * and preferences, optionally showing a toast.
     * <p>
     * Should be called on UI thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save to preferences
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                // The enum name is stored, so getRepeatMode can restore it with valueOf; commit
                // writes it synchronously before the toast.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg != null && toastMsg.length() > 0) {

                if (toast == null) {

                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {

                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starts the SetRingtoneService for the given track
     */
    private void startSetRingtoneService(int pos, int ringtoneType) {

        // check for external storage
        final boolean usingExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (!usingExternalStorage) {

            Toast.makeText(Podcast37001.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {

            Toast.makeText(Podcast37001.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

        if (item == null) {

            Toast.makeText(Podcast37001.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {

            Toast.makeText(Podcast37001.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // usingMobile is true when there is no TelephonyManager or the phone type is anything but
        // PHONE_TYPE_NONE. So only a ringtone on a device with no phone radio is refused;
        // notification and alarm sounds pass.
        final boolean usingMobile = telManager == null || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        if (!usingMobile && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(Podcast37001.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(Podcast37001.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Get name of sound type for display
     */
    private String getSoundTypeName(int ringtoneType) {

        final int id;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_ALARM:

                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:

                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                id = R.string.notification_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * "Podcast" lowercased with "_event" appended gives "podcast_event".
     */
    private static String getAnalyticsEventName() {

        final String type = "Podcast";

        return type.toLowerCase() + "_event";
    }

    /**
     * Transport buttons. Play, pause and stop go to the audio service and are ignored until it is
     * connected. Previous and next go to the service only when it holds this list; otherwise they
     * move this list's cursor. The repeat indicator steps through the repeat modes.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {

            return;
        }

        switch (view.getId()) {

            case R.id.play:

                // if service not started yet, ignore
                if (audioService == null) {

                    return;
                }
                // Play hands this screen's list to the service every time, so pressing it switches
                // the service to this list, starting at the current index (0 without a playlist).
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());

                final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(INTENT_EXTRA_TRACK_INDEX, index);
                playIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, PLAYER_TYPE);

                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.pause:

                // if service not started yet, ignore
                if (audioService == null) {

                    return;
                }
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this,
                    audioService.getClass());
                startService(pauseIntent);

                break;

            case R.id.stop:

                // if service not started yet, ignore
                if (audioService == null) {

                    return;
                }
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
                startService(stopIntent);

                break;

            case R.id.prev:

                // With the service on this list the service moves; otherwise only the local cursor
                // steps back and the rows are redrawn to show the new current item.
                if (isPlayingThisPlaylist()) {

                    final Intent intent = new Intent(audioService.getPrevAction(),
                        null, this,
                        audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(Podcast37001.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:

                if (isPlayingThisPlaylist()) {

                    final Intent intent = new Intent(audioService.getNextAction(),
                        null, this,
                        audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    // just auto-advance while not playing
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(Podcast37001.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:

                final Playlist.ShuffleMode mode = getShuffleMode();
                final String msg;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                    msg = getString(R.string.audio_shuffle_is_on);

                } else {

                    msg = getString(R.string.audio_shuffle_is_off);
                }

                break;

            case R.id.indicator_repeat:

                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatMode()) {

                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }


        }
    }

    /**
     * Hands the manager a playlist template through its static slot. The template carries the
     * name, source, modes and episode activity class but no tracks, because the track arrays
     * travel in the intent. With SAVE_AFTER_EXPANDING the manager stores the result in
     * CURRENT_PLAYLIST_FILE. The spinner started here is stopped by the EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent(LOAD_EXPANDED_PLAYLIST_INTENT_ACTION, null,
            getApplicationContext(), Podcast37001_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = "com.mivorio.dev453956.app961101.Podcast37001_Episode";

        Podcast37001_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37001_track_files);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37001_track_titles);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37001_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37001_track_types);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the EpisodeAdapter on the first call and later only swaps in the list and cache
     * index. It scrolls to the saved first row, then, once both the playlist and the service
     * exist, handles a pending auto-play.
     */
    private void refreshList() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            // The activity is passed three times: as context and as the episode-click and
            // context-menu listeners.
            recyclerView.setAdapter(new EpisodeAdapter(
                this, this, this, playlist, cacheService,
                R.layout.podcast_list_row_podcast37001));

        } else {

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
                if (cacheService != null) {

                    adapter.setCacheIndex(cacheService);
                }
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // Saved by savePosition; 0, the top, when nothing was saved.
            final int firstVisible = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {

                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist == null
            || audioService == null) {

            return;
        }

        if (autoPlayTrack >= 0) {

            final boolean same = playlist.matches(audioService.getPlaylist());

            // Auto-play starts only when the service is stopped, or when it is paused on a
            // different list. A service paused on this list keeps its paused track.
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {

                final int autoplayTrackIndex = autoPlayTrack;
                playTrack(autoplayTrackIndex);
            }
            // The request is dropped even when it did not play, for example while the service is
            // playing, so a later refresh does not start it.
            autoPlayTrack = -1;

        } else if (pendingAutoPlay) {

            final boolean same = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !same)) {

                // set first track as currently playing
                playTrack(0);
            }
        } else {

            // Without an auto-play request pendingAutoPlay is left alone, since there is nothing
            // to clear.
            return;
        }

        pendingAutoPlay = false;
    }

    /**
     * The repeat mode last chosen, which setRepeatMode stores; OFF when none is.
     */
    private Playlist.RepeatMode getRepeatMode() {

        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", Context.MODE_PRIVATE);
        // The stored name is turned back into an enum; only setRepeatMode writes it, using
        // mode.name(), and OFF is the default when nothing is stored.
        return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Get the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // mode starts as SEQUENTIAL, so SEQUENTIAL is what the method returns.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.shuffleMode;

            } else if (audioService != null) {

                mode = audioService.getShuffleMode();

            } else {

                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index. Called from onPause and before a refresh, so refreshList can scroll back after the
     * list is rebuilt.
     */
    private void savePosition() {

        if (layoutManager == null) {

            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no row is fully visible, for example on an empty list; that
        // case is stored as row 0.
        if (index == RecyclerView.NO_POSITION) {

            index = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putInt(LIST_INDEX_KEY, index);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Check whether audio service is running this playlist.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The manager saves whatever sits in its static slot, so the slot must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {

        final Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast37001.PlaylistManager.action.SAVE", null,
            Podcast37001.this, Podcast37001_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILE);

        Podcast37001_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Start playing the given track through the audio service.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item == null || audioService == null) {

            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setPlaylistActive(true);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(INTENT_EXTRA_TRACK_INDEX, index);

        if (cacheService != null) {

            // A result of 0 or more is sent as the seek position, including 0; a negative result
            // means no saved position and is left out.
            final int resumePosition = cacheService.getProgress(item.uri);
            if (resumePosition >= 0) {

                intent.putExtra(INTENT_EXTRA_SEEK_TO, resumePosition);
            }
        }

        startService(intent);
        // Nulled so setStatusText looks the title view up again.
        trackTitleView = null;

        // If the service is not bound yet, the play intent itself is used to bind, so
        // audioConnection later picks up the service that this intent started.
        if (!audioBound) {

            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Reacts to cache-service broadcasts. Status changes redraw the rows, a deletion of a track in
     * this list shows a toast, a LOADED for one of this screen's two cache files restarts the sync
     * pass, and ERROR shows the message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // Broadcasts without a uri, or arriving before a playlist exists, are ignored.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || playlist == null) {

                    return;
                }

                playlist.indexOfUri(fromUri);

            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The toast appears only when the deleted uri belongs to this screen's playlist,
                // since indexOfUri returns -1 otherwise.
                if (fromUri != null && fromUri.length() > 0) {

                    if (playlist != null) {

                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {

                            Toast.makeText(Podcast37001.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");

                // LOADED broadcasts for other cache files are ignored, so other screens' cache
                // loads do not trigger a resync here.
                if (filename == null || !(filename.equals(AUDIO_CACHE_FILE)
                    || filename.equals(PLAYLIST_CACHE_FILE))) {

                    return;
                }

                if (syncTask != null) {
                    syncTask.cancel(true);
                }
                syncTask = new PlaylistSyncTask();
                if (syncTask != null) {

                    syncTask.execute();
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {

                // do nothing

            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {

                String msg = intent.getStringExtra(ERROR_MESSAGE_KEY);

                if (msg != null && msg.length() > 0) {

                    Toast.makeText(Podcast37001.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio-service broadcasts for this screen's list. A state change redraws the rows,
     * a position change moves the seek bar and time, and ERROR shows its message in the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Every action, including ERROR, is ignored unless the service holds a list that
            // matches this screen's playlist.
            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                final int playerType = intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // The position comes from the SEEK_POSITION extra, 0 when missing, and is
                    // formatted by TimeFormatter.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null) {

                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {

                        timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }

                return;
            }

            if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                return;
            }

            if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {

                String msg = intent.getStringExtra(ERROR_MESSAGE_KEY);

                if (msg != null) {

                    // Going through setStatusText also stores the text, so it survives recreation
                    // through the instance state.
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Background task to synchronize playlist with cache data.
     */
    final class PlaylistSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg0) {

            // refresh list if changes have been made
            final Boolean updated = (Boolean) arg0;

            if (!isCancelled()) {

                if (updated && recyclerView != null) {

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {

            boolean updated = false;
            // Read once, so the whole pass uses one cache service even if onStop clears the field.
            final AudioCacheService cacheService = Podcast37001.this.cacheService;

            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // pass reports no change.
            if (playlist == null
                || cacheService == null) {

                if (playlist != null) {

                    final AudioCacheService localCacheService = cacheService;
                }

                return new Boolean(updated);
            }

            // File checks run only when storage is available. Otherwise every file counts as
            // missing, so downloaded items are unpinned and DOWNLOADED items reset to NONE.
            final boolean writeAllowed = FileUtils.isExternalStorageAvailable();
            final boolean useExternalMemory = FileUtils.isExternalStorageMounted();
            final AudioService localAudioService = audioService;

            // Without the audio service, only files are reconciled. With it, the second branch
            // also re-enqueues queued downloads and corrects PLAYING, STREAMING and PAUSED states.
            if (localAudioService == null) {

                int size = playlist.size();

                for (int i = 0; i < size && !isCancelled(); i++) {

                    final AudioItem item = playlist.getItem(i);

                    if (item == null) {

                        continue;
                    }

                    final String uri = item.uri;

                    if (cacheService.isTracked(uri)) {

                        final CacheItem cacheItem = cacheService.getItem(uri);

                        // A pinned download whose file has gone loses its pin. An unpinned item in
                        // DOWNLOADED state is pinned when its file exists and reset to NONE when
                        // it does not, and either way counts as a change.
                        if (cacheItem.downloaded) {

                            // check that file still exists
                            boolean fileExists = writeAllowed && isFileExists(cacheService, cacheItem, uri);

                            if (!fileExists) {

                                // set to non-pinned
                                cacheService.setFlag(uri, false);
                                updated = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            boolean fileExists = writeAllowed && isFileExists(cacheService, cacheItem, uri);

                            if (fileExists) {

                                // set pinned
                                cacheService.setFlag(uri, true);

                            } else {

                                // set no longer downloaded
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }

            } else {

                // When the service plays another list, the current item is AudioItem.empty(), so
                // thisItemIsCurrent is compared against that value for every row.
                final boolean isSamePlaylist = playlist.matches(localAudioService.getPlaylist());
                final AudioItem currentAudioItem = isSamePlaylist ? localAudioService.getCurrentItem() : AudioItem.empty();
                final int size = playlist.size();

                for (int i = 0; i < size && !isCancelled(); i++) {

                    final AudioItem item = playlist.getItem(i);

                    if (item == null) {

                        continue;
                    }

                    final String uri = item.uri;
                    final boolean thisItemIsCurrent = item.isSameAs(currentAudioItem);

                    if (cacheService.isTracked(uri)) {

                        final CacheItem.CacheState state;
                        final CacheItem cacheItem = cacheService.getItem(uri);

                        if (cacheItem.downloaded) {

                            boolean fileExists = writeAllowed && isFileExists(cacheService, cacheItem, uri);

                            if (!fileExists) {

                                // set to non-pinned
                                cacheService.setFlag(uri, false);
                                updated = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            boolean fileExists = writeAllowed && isFileExists(cacheService, cacheItem, uri);

                            if (fileExists) {

                                // set pinned
                                cacheService.setFlag(uri, true);

                            } else {

                                // set no longer downloaded
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }

                        state = cacheItem.state;

                        // Queued downloads are handed to the cache again only with external
                        // storage mounted and only for remote, non-live items.
                        if (useExternalMemory && state == CacheItem.CacheState.QUEUED) {

                            if (item.isRemote()
                                && !item.source.isLiveStream()) {

                                cacheService.enqueueDownload(item.uri, false);
                            }

                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                            if (!isSamePlaylist || !thisItemIsCurrent) {

                                // set play/stream state to stopped
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // check cache state of current track
                    if (thisItemIsCurrent && isSamePlaylist) {

                        final CacheItem.CacheState state;

                        if (localAudioService.isPlaying()) {

                            if (localAudioService.isStreaming()) {

                                state = CacheItem.CacheState.STREAMING;

                            } else {

                                state = CacheItem.CacheState.PLAYING;
                            }

                        } else {

                            if (localAudioService.isPaused()) {

                                state = CacheItem.CacheState.PAUSED;

                            } else {

                                continue;
                            }
                        }

                        cacheService.setStatus(uri, state);
                        updated = true;
                    }
                }
            }

            return new Boolean(updated);
        }

        /**
         * An item with a null or empty fileName counts as missing. The path is resolved through
         * the task's copy of the cache service, and the result is false when that copy is null.
         */
        private boolean isFileExists(AudioCacheService cacheService, CacheItem item, String uri) {

            return cacheService != null
                && item.fileName != null && item.fileName.length() > 0
                && new File(cacheService.getFilePath(item.fileName)).exists();
        }
    }

    /**
     * Writing system settings needs the user's consent on a settings screen, so OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with CODE_SET_SYSTEM_PERMISSION.
     * onActivityResult then continues with the stored type and index. Cancel, or any other button,
     * clears them.
     */
    private void requestFileSavePermission(int type, int index) {

        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {

                        case DialogInterface.BUTTON_NEGATIVE:

                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;

                            break;

                        case DialogInterface.BUTTON_POSITIVE:

                                final Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev453956.app961101"));
                                startActivityForResult(intent, CODE_SET_SYSTEM_PERMISSION);

                            break;

                        default:

                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;

                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }

    /**
     * The same click handler serves both buttons and tells them apart by the which argument; the
     * cancel handler covers back and outside taps.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {

        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, buttonHandler)
            .setNegativeButton(android.R.string.cancel, buttonHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Before API 23 (M) no special consent exists, so the check passes; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || Settings.System.canWrite(this);

    }

    /**
     * The text is kept in statusText for the instance state even when the title view cannot be
     * found.
     */
    private void setStatusText(String text) {

        statusText = text;

        if (trackTitleView == null) {

            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(text);
        }
    }

    /**
     * Get the activity title for Google Analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast37001_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Podcast";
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
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The helper is asked whether the parent can be reached for this activity, with "material"
        // as its second argument.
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

    /**
     * A negative position is ignored. Otherwise the episode screen opens with CLEAR_TOP and the
     * index as the TRACK_INDEX extra, while the playlist goes through the manager's static slot
     * rather than the intent. The launch runs through AdLoader.showInterstitial.
     */
    @Override
    public void onEpisodeClick(int pos) {

        if (pos < 0) {

            return;
        }

        Intent intent = new Intent(this, Podcast37001_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);

        Podcast37001_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row menu with each item's group as the action and the row index as the item id.
     * Remote tracks that are neither local nor cached get download, stream and transport items.
     * Other tracks get play, pause, stop, rewind and delete based on playlist.state. Share is
     * added whenever sharing is enabled. Nothing is added for a missing playlist or an invalid
     * index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (playlist == null
            || !playlist.isValidIndex(index)) {

            return;
        }

        final AudioItem item = playlist.getItem(index);

        if (item != null) {

            menu.setHeaderTitle(item.title);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {

            if (item != null && item.isRemote()
                && !item.isLocalFile() && !cacheService.isCached(item.uri)) {

                // Downloads need downloadEnabled and a cache state that canDownload accepts.
                // Download-and-play is hidden while the track streams, but plain download stays.
                if (downloadEnabled && canDownload(item.uri)) {

                    if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {

                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_PLAY, index, 0,
                            R.string.audio_context_menu_download_and_play);
                    }

                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, 0,
                        R.string.audio_context_menu_download);
                }

                // show cancel download option if currently downloading
                if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {

                    menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                        R.string.audio_context_menu_cancel_download);
                }

                if (canStream(item.uri)) {

                    menu.add(CONTEXT_MENU_GROUP_STREAM, index, 0,
                        R.string.audio_context_menu_stream);
                }

                // sameTrack means the service holds this list and this row is the list's current
                // entry; only then do pause, stop and the live-position rewind apply.
                boolean sameTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrent(index);

                if (sameTrack && audioService.isPlaying()) {

                    menu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0,
                        R.string.audio_context_menu_pause);
                }

                if (sameTrack && (audioService.isPlaying() || audioService.isPaused())) {

                    menu.add(CONTEXT_MENU_GROUP_STOP, index, 0,
                        R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {

                        menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                    }

                } else {

                    // A track that is not current can still be rewound when the cache holds a
                    // saved position above 0.
                    int pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {

                        menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }

            } else {

                boolean sameTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrent(index);
                // This branch reads playlist.state, which syncServicePlaylist copies from the
                // service; the other branch asks the service directly.
                AudioService.PlaybackState servicePlaystate = playlist.state;

                // Play is offered unless this very track is current and in the Playing state.
                if (!sameTrack
                    || servicePlaystate != AudioService.PlaybackState.Playing) {

                    menu.add(CONTEXT_MENU_GROUP_PLAY, index, 0,
                        R.string.audio_context_menu_play);
                }

                if (sameTrack) {

                    if (servicePlaystate == AudioService.PlaybackState.Playing
                        || servicePlaystate == AudioService.PlaybackState.Preparing) {

                        menu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for any state of the current track except Stopped, Preparing
                    // included.
                    if (servicePlaystate != AudioService.PlaybackState.Stopped) {

                        menu.add(CONTEXT_MENU_GROUP_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {

                        menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                    }

                } else {

                    int pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {

                        menu.add(CONTEXT_MENU_GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only for tracks the cache reports as cached.
                if (item != null && cacheService.isCached(item.uri)) {

                    menu.add(CONTEXT_MENU_GROUP_DELETE, index, 0,
                        R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {

            menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Whether the track may be queued for download in its current cache state.
     */
    private boolean canDownload(String path) {

        if (cacheService == null) {

            return false;
        }

        final CacheItem.CacheState state = cacheService.getStatus(path);

        return state != CacheItem.CacheState.QUEUED
            && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED
            && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Whether the track may be streamed in its current cache state.
     */
    private boolean canStream(String path) {

        if (cacheService == null) {

            return false;
        }

        final CacheItem.CacheState state = cacheService.getStatus(path);

        return state != CacheItem.CacheState.STREAMING
            && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED
            && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Handles the items added in onCreateTrackContextMenu. The group selects the action and the item id is
     * the playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // Items without an id were not added by onCreateTrackContextMenu and go to the superclass.
        if (id == -1) {

            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Download-and-play attaches a PendingIntent that starts this track in AudioService
            // when the download completes. A bound cache service gets it directly; otherwise it
            // travels in a DOWNLOAD intent with the autoplay extras.
            case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:

                    if (playlist == null) {

                        return true;
                    }

                    final AudioItem itemDP = playlist.getItem(id);

                    // Local files and live streams cannot be downloaded, so the item is consumed
                    // without any action.
                    if (itemDP == null
                        || !itemDP.isRemote()
                        || itemDP.source.isLiveStream()) {

                        return true;
                    }

                    int requestCode = RequestCodes.next();
                    final PendingIntent completion = createPlayPendingIntent(this, playlist, id, itemDP.title, requestCode);

                    if (completion == null) {

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    if (cacheService != null) {

                        cacheService.enqueueDownload(itemDP.uri, false, true, completion);

                    } else {

                        final Intent downloadAndPlayIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                        downloadAndPlayIntent.putExtra(EXTRA_FROM_URI, itemDP.uri);
                        downloadAndPlayIntent.putExtra(EXTRA_AUTOPLAY, true);
                        downloadAndPlayIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", completion);
                        startService(downloadAndPlayIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                return true;

            case CONTEXT_MENU_GROUP_DOWNLOAD:

                    if (playlist == null) {

                        return true;
                    }

                    final AudioItem item2 = playlist.getItem(id);

                    if (item2 == null
                        || !item2.isRemote()
                        || item2.source.isLiveStream()) {

                        return true;
                    }

                    // Same split as download-and-play: a direct call when the cache service is
                    // bound, otherwise a DOWNLOAD intent with autoplay off.
                    if (cacheService != null) {

                        cacheService.enqueueDownload(item2.uri, false);

                    } else {

                        final Intent downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, item2.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                    }

                return true;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:

                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist == null || cacheService == null) {

                        return true;
                    }

                    final AudioItem item3 = playlist.getItem(id);
                    if (item3 == null) {

                        return true;
                    }

                    cacheService.cancelDownload(item3.uri);

                return true;

            // Stream and play both start the track through playTrack; the audio service decides
            // how to reach the uri.
            case CONTEXT_MENU_GROUP_STREAM:
            case CONTEXT_MENU_GROUP_PLAY:

                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                return true;

            // Two stages: without write-settings consent the settings screen opens first and
            // onActivityResult resumes; with consent, setTrackSoundWithPermission may still ask
            // for storage permission before starting SetRingtoneService.
            case CONTEXT_MENU_GROUP_RINGTONE:

                    if (ringtoneAllowed) {

                        if (canWriteSettings()) {

                            setTrackSoundWithPermission(CODE_SET_RINGTONE_PERMISSION, id);

                        } else {

                            requestFileSavePermission(CODE_SET_RINGTONE_PERMISSION, id);
                        }
                    }

                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION:

                    if (notificationAllowed) {

                        if (canWriteSettings()) {

                            setTrackSoundWithPermission(CODE_SET_NOTIFICATION_PERMISSION, id);

                        } else {

                            requestFileSavePermission(CODE_SET_NOTIFICATION_PERMISSION, id);
                        }
                    }

                return true;

            case CONTEXT_MENU_GROUP_ALARM:

                    if (alarmAllowed) {

                        if (canWriteSettings()) {

                            setTrackSoundWithPermission(CODE_SET_ALARM_PERMISSION, id);

                        } else {

                            requestFileSavePermission(CODE_SET_ALARM_PERMISSION, id);
                        }
                    }

                return true;

            // The shared text comes from buildTrackLabel and is sent as plain text through an
            // ACTION_SEND chooser.
            case CONTEXT_MENU_GROUP_SHARE:

                    if (shareEnabled) {

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {

                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {

                                    text = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                                }

                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(shareIntent);

                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                return true;

            // Pause reaches the service only for the current track of a matching list; for any
            // other row the item is consumed silently.
            case CONTEXT_MENU_GROUP_PAUSE:

                    if (audioService != null && playlist != null) {

                        final boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id);

                        if (sameTrack) {

                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPlaylistActive(true);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                return true;

            case CONTEXT_MENU_GROUP_STOP:

                    if (audioService != null && playlist != null) {

                        final boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id);

                        if (sameTrack) {

                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPlaylistActive(true);

                            final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                return true;

            // For the current track the service seeks to 0 and the saved position is reset; for
            // any other track only the saved position in the cache is reset. Either way the rows
            // redraw to drop the progress display.
            case CONTEXT_MENU_GROUP_REWIND:

                    if (audioService != null && playlist != null) {

                        boolean rewound = false;
                        final boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id);

                        if (sameTrack) {

                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {

                                cacheService.setProgress(playlist.getUri(id), 0);
                            }

                            rewound = true;

                        } else if (cacheService != null) {

                            cacheService.setProgress(playlist.getUri(id), 0);
                            rewound = true;
                        }

                        if (rewound) {

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                return true;

            // Deletion goes straight to a bound cache service or, failing that, through a DELETE
            // intent carrying the uri.
            case CONTEXT_MENU_GROUP_DELETE:

                    if (playlist == null) {

                        return true;
                    }

                    final AudioItem item4 = playlist.getItem(id);

                    if (item4 == null) {

                        return true;
                    }

                    if (cacheService != null) {

                        cacheService.deleteCached(item4.uri);

                    } else {

                        final Intent deleteIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, item4.uri);
                        startService(deleteIntent);
                    }

                return true;

            // Only the pending item is recorded here. Showing the progress dialog runs
            // onPrepareDialog, which starts the right loader for that item.
            case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:

                    if (playlist == null) {

                        return true;
                    }

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null) {

                        return true;
                    }

                    boolean isStream = audioItem.source.isLiveStream();

                    pendingInfoItem = audioItem;

                    showDialog(DIALOG_START_TRACK_INFO);

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * With a title, the label is the title, then artist, album and date in parentheses when any of
     * them are present, then the uri. Title "Ep 5", artist "Band", album "Live", no date and uri
     * "u" give "Ep 5 (Band, Live) u". Without a title it is just the uri, or empty. The result is
     * always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {

        String ret = "";

        if (item != null) {

            String label = item.title;

            if (label != null && label.length() > 0) {

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {

                    label += " (";

                    if (hasArtist) {

                        label += artist;

                        if (hasAlbum) {

                            label += ", " + album;

                            if (hasYear) {

                                // The year string is parsed and shown as an abbreviated date; one
                                // the parser cannot read (null) is shared as it stands.
                                final Date date = DateParser.parse(year);
                                label += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                            }

                        } else if (hasYear) {

                            final Date date = DateParser.parse(year);
                            label += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }

                    } else if (hasAlbum) {

                        label += album;

                        if (hasYear) {

                            final Date date = DateParser.parse(year);
                            label += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }

                    } else if (hasYear) {

                        final Date date = DateParser.parse(year);
                        label += date != null ? DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year;
                    }

                    label += ")";
                }

                if (label.length() > 0) {

                    label += " ";
                }

                label += item.uri;

                ret = label;

            } else if (item.uri != null && item.uri.length() > 0) {

                ret = item.uri;
            }
        }

        // The wrap happens even for an empty label, so callers get the listening_to text around
        // whatever was built.
        ret = getString(R.string.listening_to, ret);

        return ret;
    }

    /**
     * The share item is pinned as an action with its icon, or removed. The refresh item is kept
     * only for expandable playlists, and a spin asked for before the menu existed starts as soon
     * as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {

            // locate menu item for share
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {

                startRefreshAnimation();
            }

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view to spin it. If the menu has not been created yet, it
     * records the request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;

        } else {

            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
     * a spin that is no longer wanted.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * handled starts true, and cases that do not act set it to false, so the superclass gets those
     * items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            // refresh playlist
            case R.id.refresh:

                    // save scroll position
                    savePosition();

                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                break;

            // Opens the episode screen for the current track only when the service holds this list
            // and the list has a current index; this mirrors the visibility test in
            // onPrepareOptionsMenu.
            case R.id.goto_current_track:

                    if (playlist == null
                        || audioService == null) {

                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                    }

                    final boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    final int currentTrack = playlist.getCurrentIndex();

                    if (!isCurrent || currentTrack == -1) {

                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                    }

                    final Intent intent = new Intent(this, Podcast37001_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast37001_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);

                break;

            // goto preferences activity
            case R.id.preferences:

                    final Intent prefIntent = new Intent(this, PodcastPreferences.class);
                    startActivity(prefIntent);

                break;

            // shuffle
            case R.id.shuffle_mode_off:

                    final Playlist.ShuffleMode offMode = Playlist.ShuffleMode.SEQUENTIAL;
                    handled = false;

                break;

            case R.id.shuffle_mode_on:

                    final Playlist.ShuffleMode onMode = Playlist.ShuffleMode.SHUFFLE;
                    handled = false;

                break;

            // repeat
            case R.id.repeat_mode_off:

                    if (playlist != null) {

                        setRepeatMode(Playlist.RepeatMode.OFF, null);

                    } else {

                        handled = false;
                    }

                break;

            case R.id.repeat_mode_single:

                    if (playlist != null) {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    } else {

                        handled = false;
                    }

                break;

            case R.id.repeat_mode_all:

                    if (playlist != null) {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    } else {

                        handled = false;
                    }

                break;

            // stop
            case R.id.stop:

                    // if service not started yet, ignore
                    if (audioService != null) {

                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                        startService(stopIntent);
                    }

                break;

            // share item
            case R.id.share:

                    String text = "";

                    if (audioService != null && audioService.hasTrack()) {

                        String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

                            text = getString(R.string.listening_to, title);
                        }

                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {

                            if (text.length() > 0) {

                                text += " ";
                            }

                            text += audioItem.uri;
                        }

                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                        text = buildTrackLabel(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {

                        text = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                    }

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);

                break;

            default:

                    handled = false;

                break;
        }

        if (!handled) {

            if (super.onOptionsItemSelected(item)) {

                return true;
            }

            return false;
        }

        return handled;
    }

    /**
     * Returns from the write-settings screen. If consent was given and a request is pending, it
     * continues with that type and index, which may still ask for storage permission; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CODE_SET_SYSTEM_PERMISSION) {

            if (canWriteSettings()) {

                if (pendingPermissionType != -1
                    && pendingPermissionIndex != -1) {

                    setTrackSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }

            } else {

                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type, so a grant for code 1, 2 or 3 starts the matching sound
     * with the stored index. The pending fields are reset after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case CODE_SET_RINGTONE_PERMISSION:

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);

                    }

                break;

            case CODE_SET_NOTIFICATION_PERMISSION:

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);

                    }

                break;

            case CODE_SET_ALARM_PERMISSION:

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    }

                break;

            default:

                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Sets up the list view, restores state, reads the auto-play extra and then picks how the
     * playlist arrives. If the manager is idle, an expandable list is loaded asynchronously and
     * any other list is built from resources at once. If the manager is busy, the activity only
     * recomputes the flags on a fresh start and shows the spinner during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37001_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleIndex == -1) {

            titleIndex = AppTitles.getTitleIndex(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null) {

            // A pending info item also counts as track info in progress, even when the dialog
            // itself was not showing.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingInfoItem != null) {

                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {

                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_FOR_EXPANSION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            pendingPermissionType = savedInstanceState.getInt(PENDING_PERMISSION_TYPE_KEY, -1);
            pendingPermissionIndex = savedInstanceState.getInt(PENDING_PERMISSION_INDEX_KEY, -1);

        } else {

            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {

            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        pendingAutoPlay = false;

        if (!Podcast37001_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37001_track_types,
                R.array.Podcast37001_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // A max age of 0 is sent while track info is showing or pending; otherwise the
                // one-day limit is sent.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);

            } else {

                // A list that is not expandable is built directly from the four resource arrays
                // with the stored modes, so no manager broadcast is needed.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast37001_track_files,
                    R.array.Podcast37001_track_titles,
                    R.array.Podcast37001_track_descriptions,
                    R.array.Podcast37001_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = "com.mivorio.dev453956.app961101.Podcast37001_Episode";

                playlist = loaded.build();
                refreshList();
            }

        } else {

            // After recreation, the saved flags already hold these values.
            if (savedInstanceState == null) {

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37001_track_types,
                    R.array.Podcast37001_track_files);
            }

            if (Podcast37001_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds AudioService with a START intent, and both starts and binds AudioCacheService.
     * Starting it keeps that service running after onStop unbinds. If the cache service is still
     * bound, its files are reloaded instead. All four receivers are then registered.
     */
    @Override
    protected void onStart() {

        super.onStart();

        seekBar = findViewById(R.id.seekbar);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped while a bind is pending or done, since playTrack may have bound already.
        if (!audioBound && !audioBindRequested) {

            audioBindRequested = true;

            final Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {

            cacheStarted = true;

            final Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to match this activity's while
            // bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && cacheService != null) {

            cacheService.preloadFile(AUDIO_CACHE_FILE);
            cacheService.setActiveFile(PLAYLIST_CACHE_FILE);
        }

        registerCacheReceiver();
        registerAudioReceiver();

        if (ringtoneReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            final IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again, and a
     * SAVED status reloads the file with the one-day age limit.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdLoader.refresh();

            final PlaylistStatus status = Podcast37001_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so refreshList can restore it after recreation.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePosition();

        configChanging = false;
    }

    /**
     * The playlist is saved unless the manager is already saving, and the sync pass is cancelled.
     * Then both services are unbound, the adapter drops the cache index and all receivers go.
     * requestSave receives cacheService before the field is cleared further down.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Podcast37001_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (syncTask != null) {

            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (audioBound || audioBindRequested) {

            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {

            adapter.setCacheIndex(null);
        }

        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStarted) {

            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        unregisterCacheReceiver();
        unregisterAudioReceiver();

        if (ringtoneReceiver != null) {

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The info loader is cancelled before the activity goes, and the service reference is
     * released.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {

            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item, the dialog texts and the dialog's scroll offset are saved, so onCreate can
     * show the same track info again. The refresh, permission and status fields are saved along
     * with them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {

            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                // The scroll offset is read from the live dialog view, so the restored dialog
                // scrolls back to the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        outState.putBoolean(REFRESH_FOR_EXPANSION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
        outState.putInt(PENDING_PERMISSION_TYPE_KEY, pendingPermissionType);
        outState.putInt(PENDING_PERMISSION_INDEX_KEY, pendingPermissionIndex);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {

        // A color of -1 leaves toolbarColor unchanged.
        if (color != -1) {

            toolbarColor = color;
        }
    }

    /**
     * The goto-current-track item is visible only when the service holds this list and that list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null) {

            boolean visible = false;

            if (playlist != null && audioService != null) {

                final boolean isCurrent = playlist.matches(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();

                if (isCurrent && currentTrack != -1) {

                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides the heading,
     * line and text of any empty one. For the progress dialog it starts the loader for
     * pendingInfoItem, so showing that dialog again restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                    if (showingTrackInfo) {

                        final View layout = trackInfoView;

                        if (layout == null) {

                            return;
                        }

                        TextView tv = layout.findViewById(R.id.title_text);

                        if (tv != null) {

                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = layout.findViewById(R.id.artist_heading);
                        View line = layout.findViewById(R.id.artist_line);
                        tv = layout.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                            if (heading != null) {

                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {

                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {

                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {

                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {

                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {

                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = layout.findViewById(R.id.album_heading);
                        line = layout.findViewById(R.id.album_line);
                        tv = layout.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                            if (heading != null) {

                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {

                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {

                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {

                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {

                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {

                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = layout.findViewById(R.id.year_heading);
                        line = layout.findViewById(R.id.year_line);
                        tv = layout.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {

                            if (heading != null) {

                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {

                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {

                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {

                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {

                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {

                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = layout.findViewById(R.id.shoutcast_heading);
                        line = layout.findViewById(R.id.shoutcast_line);
                        tv = layout.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                            if (heading != null) {

                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {

                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {

                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {

                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {

                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {

                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = layout.findViewById(R.id.description_heading);
                        line = layout.findViewById(R.id.description_line);
                        tv = layout.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                            if (heading != null) {

                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {

                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {

                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = layout.findViewById(R.id.scrollview);

                                if (scrollView != null) {

                                    // Posting defers the scroll until the description text has
                                    // been laid out, since scrolling before layout would be cut
                                    // short.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                        } else {

                            if (heading != null) {

                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {

                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {

                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                break;

            case DIALOG_START_TRACK_INFO:

                    final AudioItem item = pendingInfoItem;

                    if (item == null) {

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    Toast.makeText(Podcast37001.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return;
                    }

                    // Live streams whose uri equals lastBadHtml get empty info at once; other live
                    // streams are read by FileMetadataTask.
                    if (item.source.isLiveStream()) {

                        if (!isDifferentFromLastHtml(item.uri)) {

                            showTrackInfo(item, StreamInfo.empty());

                        } else {

                            pendingInfoItem = item;

                            TrackInfoComplete processor = new TrackInfoComplete(item);
                            FileMetadataTask task = new FileMetadataTask(processor);
                            infoTask = task;
                            task.execute(item.uri);
                        }

                        return;
                    }

                    pendingInfoItem = item;

                    TrackInfoComplete processor = new TrackInfoComplete(item);

                    // use local file for Extractor if not stream
                    if (item.isAsset()) {

                        // Assets are opened from the playlist folder: folder "audio" and uri
                        // "ep1.mp3" give "audio/ep1.mp3". An empty or null folder uses the uri
                        // alone.
                        final AssetInfoLoader loader = new AssetInfoLoader(processor);
                        infoTask = loader;

                        try {

                            final String itemFolder;
                            final String itemPath = item.uri;
                            final String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {

                                itemFolder = folder + "/";

                            } else {

                                itemFolder = "";
                            }

                            AssetFileDescriptor fd = Podcast37001.this.getAssets().openFd(itemFolder + itemPath);
                            loader.execute(fd);

                        } catch (IOException e) {

                            // When the asset cannot be opened, the task and pending item are
                            // cleared and the progress dialog is removed with a toast naming the
                            // uri.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {

                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_START_TRACK_INFO);

                                        Toast.makeText(Podcast37001.this, getString(R.string.cant_open_local_file, item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    } else {

                        // Any other item, neither a live stream nor an asset, is read by
                        // Bad7HtmlLoader from its uri.
                        final Bad7HtmlLoader badHtml = new Bad7HtmlLoader(processor);
                        infoTask = badHtml;
                        badHtml.execute(item.uri);
                    }

                break;
        }
    }

    /**
     * Managed dialogs are created once per id and reused, and removeDialog forces a fresh one.
     * Closing the info dialog clears showingTrackInfo. Cancelling the progress dialog cancels the
     * loader and clears the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACK_INFO:

                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int which) {

                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_START_TRACK_INFO:

                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {

                        if (infoTask != null) {

                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_START_TRACK_INFO);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Receives loader results, possibly off the main thread, so dialog work is posted to the
     * handler. Success, no info and unsupported type all end in the info dialog, the last two with
     * empty stream info. A loading error shows a toast with the title and uri. A cancelled task is
     * restarted only while pendingInfoItem still names the same track.
     */
    class TrackInfoComplete implements InfoTaskCompletion {

        private AudioItem item;

        TrackInfoComplete(AudioItem item) {

            this.item = item;
        }

        @Override
        public void onCompleted(int resultCode, StreamInfo info) {

            switch (resultCode) {

                case InfoTaskCompletion.SUCCESS:

                    showTrackInfo(item, info);
                    return;

                case InfoTaskCompletion.ERROR_LOADING:

                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(DIALOG_START_TRACK_INFO);

                                Toast.makeText(Podcast37001.this, getString(R.string.error_loading_info, item.title, item.uri), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    break;

                case InfoTaskCompletion.NO_INFO_FOUND:

                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(DIALOG_START_TRACK_INFO);
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                    }

                    break;

                case InfoTaskCompletion.TASK_CANCELLED:

                        final AudioItem thisPending = pendingInfoItem;

                    // The pending item is read when the callback runs; a restart happens only if
                    // it still matches this completion's item.
                    if (thisPending != null && item.isSameAs(thisPending)) {

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // re-post if still pending
                                    pendingInfoItem = thisPending;
                                    // Removing and showing the progress dialog again runs
                                    // onPrepareDialog, which starts a new loader for the pending
                                    // item.
                                    removeDialog(DIALOG_START_TRACK_INFO);
                                    showDialog(DIALOG_START_TRACK_INFO);
                                }
                            });
                        }
                    }

                    break;

                case InfoTaskCompletion.FILE_TYPE_NOT_SUPPORTED:

                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(DIALOG_START_TRACK_INFO);
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                    }

                    break;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Align the newly loaded playlist with the one held by the audio service
     * and hand it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {

            return;
        }

        final Playlist currentPlaylist = audioService.getPlaylist();

        if (currentPlaylist != null) {

            Playlist.prepare();

            // Index repair runs only when the service's list does not match the activity's list.
            // Even then, the new list is handed over only if it matches the service's list. A
            // different list leaves the service alone.
            if (!currentPlaylist.isSameObject(playlist)) {

                if (!currentPlaylist.matches(newPlaylist)) {

                    return;
                }

                int index = currentPlaylist.getCurrentIndex();
                // check whether "index" item is same as current one
                // if not, reset to real current item
                if (index == -1
                    || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem == null) {

                        index = -1;

                    } else {

                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {

                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                }

                // An index of -1, or one the new list cannot hold, leaves the new list's own
                // current index unchanged.
                if (newPlaylist.isValidIndex(index)) {

                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The playback state is copied whenever the service holds any list, even when no index
            // was repaired. Context menus read playlist.state.
            newPlaylist.state = audioService.getPlaybackState();
        }

        // The handover is reached when the service had no list, when its list is this screen's own
        // object, or when its list matches the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE;
    }

    /**
     * Handles manager results. LOADED and EXPANDED install the new list with the stored modes,
     * sync it into the service and refresh the rows; LOADED also saves it. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {

                // wasCurrent is decided before the screen's list is replaced: it is true when the
                // service holds no list or one matching the old list. In that case the new list is
                // handed over below, even where syncServicePlaylist left the service alone.
                final boolean wasCurrent = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                // Repeat mode is the one last chosen (setRepeatMode), and shuffle takes the value from
                // getShuffleMode().
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Podcast37001_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist == null) {

                    return;
                }

                playlist = loadedPlaylist;
                playlist.repeatMode = currentRepeatMode;
                playlist.shuffleMode = currentShuffleMode;

                syncServicePlaylist(playlist);

                refreshList();
                savePlaylist();

                if (wasCurrent) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                }

                supportInvalidateOptionsMenu();

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {

                // Nothing could be loaded from the file, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {

                final boolean wasCurrent = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Podcast37001_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasCurrent) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager slot held no playlist.
                stopRefreshAnimation();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

            } else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {

                final String statusName = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS");

                if (statusName == null) {

                    return;
                }

                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
