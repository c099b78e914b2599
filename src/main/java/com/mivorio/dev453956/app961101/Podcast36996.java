/*
 * Shows one podcast's episode list and links it to a playback service and a download-cache
 * service. Both services are bound in onStart and released in onStop, and local broadcasts from
 * them keep the list, the seek bar and the status line up to date. The playlist is built in one of
 * two ways. It is either built straight from resource arrays, or it is loaded or expanded by a
 * playlist manager service that answers with LOADED, NOT_LOADED, EXPANDED or ERROR broadcasts. A
 * background sync task checks each episode's cache entry against the files on storage and against
 * the item the player is on. Row context menus put the track position in the item id and the
 * action in the group id, and onContextItemSelected turns that pair back into playback, cache,
 * share or set-as-sound work.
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
 * Implements the adapter's click and context-menu callbacks, so the EpisodeAdapter that
 * refreshList creates reports row taps to onEpisodeClick and long presses to
 * onCreateTrackContextMenu on this activity.
 */
public class Podcast36996
    extends MivorioActivity
    implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener
{
    /**
     * Group ids for row context-menu items. Each item's id is the track position, so
     * onContextItemSelected tells the action apart only by group id, and every value in this set
     * must differ from the others. The cache group values are protected rather than private.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    protected static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    protected static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    protected static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_GROUP_CACHE_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    protected static final int MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them, so they must not collide with ids the superclass handles in its default branch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request codes for the ringtone, notification and alarm permission requests.
     * onRequestPermissionsResult maps each of them back to a RingtoneManager type. Code 50 is the
     * activity-result code for the system write-settings screen, so it must stay apart from the
     * first three.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. onCreate and onRestart pass this to
     * loadPlaylist as the maximum age of the saved playlist file.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * Bundle keys. onSaveInstanceState writes each of these and onCreate reads the same key back,
     * so renaming one on only one side loses that piece of state across rotation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML_FILE = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PENDING_REQUEST = "PendingPermissionRequest";
    private static final String STATE_PENDING_ITEM = "PendingPermissionItem";
    /**
     * One file name is used by the load, expand and save intents, so all three act on the same
     * stored playlist. PLAYLIST_NAME labels the list built from resources.
     */
    private static final String PLAYLIST_FILENAME = "Podcast36996_playlist.json";
    private static final String PLAYLIST_NAME = "Podcast36996/podcast_playlist_961101_453956_36996";
    private static final String EPISODE_CLASS_NAME = "com.mivorio.dev453956.app961101.Podcast36996_Episode";
    /**
     * Cache index file names. The shared index is preloaded and the per-list index is made active
     * both on connect and in onStart. The cache receiver starts a sync on LOADED only when the
     * file extra names one of these two.
     */
    private static final String SHARED_CACHE_INDEX = "audio_cache.dat";
    private static final String CACHE_INDEX = "Podcast36996_cache.dat";
    /**
     * Intent extra keys shared with the services. The track index, player type and source uri
     * travel under these names in both directions.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev453956.app961101.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev453956.app961101.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app961101.extra.FROM_URI";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev453956.app961101.AudioCache.action.DELETE";
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev453956.app961101.SetRingtoneService.ERROR";
    /**
     * Actions sent by the playlist manager. onStart registers PlaylistManagerReceiver for all
     * five, and an unknown action falls through every branch of onReceive.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.broadcast.ERROR";
    /**
     * Actions sent by the playback service. AudioServiceReceiver ignores all of them while the
     * service is playing a different playlist.
     */
    private static final String BROADCAST_AUDIO_STATE_CHANGED = "com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED";
    private static final String BROADCAST_AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_AUDIO_POSITION_CHANGED = "com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_AUDIO_TRACK_CHANGED = "com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_ERROR = "com.mivorio.dev453956.app961101.broadcast.ERROR";
    /**
     * Actions sent by the cache service. They are handled by AudioCacheServiceReceiver, which
     * onStart registers with the default category.
     */
    private static final String BROADCAST_CACHE_DOWNLOADED = "com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CACHE_STATUS_CHANGE = "com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CACHE_ALREADY_IN_CACHE = "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CACHE_DELETED = "com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CACHE_LOADED = "com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CACHE_CANCELLED = "com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_CACHE_ERROR = "com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR";
    /**
     * Static, so it holds for every instance. When false, the download and download-and-play items
     * are left out of the context menu, while cancel and stream items still appear.
     */
    private static boolean showCacheMenu = true;
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate looks up the app title index. Share text uses it as a fallback when
     * nothing better is available.
     */
    int appTitleId = -1;
    /**
     * These two fields remember which set-as-sound request and which track a permission flow is
     * for, while dialogs or the system settings screen are on top. A value of -1 means no flow is
     * pending. Both are saved in the instance state so the flow survives rotation, and every exit
     * path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast reused by setRepeatMode. Tapping repeat quickly replaces the shown text instead of
     * queueing a new toast for each tap.
     */
    private Toast toast = null;
    private int noValue = -536870913;
    private int unsetValue = -536870913;
    /**
     * audioBinding is set before bindService is called, so onStart does not bind twice while a
     * connection is still on its way. onStop unbinds when either flag is set, which covers a bind
     * that has not connected yet. playTrack also binds, and only when audioBound is false.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * cacheStarted is set when onStart both starts and binds the cache service, and cacheBound is
     * set once the connection arrives. onStop unbinds if either is set and then clears both, so
     * the next onStart starts the service again.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Gates for the set-as-sound context-menu groups. onContextItemSelected runs the permission
     * flow only when the matching flag is true, so with these values those groups do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls both adding and handling the share context item. showShareAction
     * decides whether the options-menu share item is kept and always shown, or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * The most recent cache sync task. startCacheSync cancels it before replacing it, and onStop
     * cancels it and sets the field to null.
     */
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    /**
     * A Handler created with the no-argument constructor is tied to the looper of the thread that
     * builds the activity. Dialog work from the lookup callbacks is posted through it so that it
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Screen rotation read from the default display in onCreate. It stays -1 when
     * getDefaultDisplay returns null.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent, with -1 meaning none. Whichever of the audio
     * connection and refreshList first finds both a playlist and a service plays it and resets the
     * field. autoPlayPending asks for track 0 in the same way and is set false in onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set true while the activity hands back a non-configuration instance, and reset in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null when the menu has not been created or refresh was
     * removed. refreshInProgress records an animation that was asked for while this was null, so
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    /**
     * Whether the menu keeps its refresh item. onCreate sets it when the playlist is expandable,
     * and it is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Contents of the track-info dialog. They are kept in fields so onSaveInstanceState can store
     * them, and so onPrepareDialog can fill a re-created dialog after rotation without running the
     * lookup again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onStop saves, whether onRestart reloads, and whether onCreate loads or
     * builds directly.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter. The receiver and the audio connection may swap it for the
     * manager's loaded instance or the service's instance, so code should not hold a reference to
     * it across callbacks.
     */
    private Playlist playlist;
    /**
     * A track whose info we're dowloading. 
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as a result is handled.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track-info dialog is meant to be open. The OK and cancel handlers clear it,
     * and onCreate restores it so that the dialog content can be shown again.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose lookup returned no information. It is written from the
     * lookup callback and read by hasNewHtml, so that opening the same stream again skips the
     * network fetch.
     */
    volatile String lastBadHtml;
    /**
     * Root view inflated by onCreateDialog for the info dialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheIndex cache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;
    private int toolbarColor;

    /**
     * Builds a service PendingIntent that starts playback of one track of this list with player
     * type 2. The cache service fires it after an automatic download. It carries a second
     * PendingIntent that asks the playlist manager to load the stored file, so the service can
     * rebuild the list. With flags 0, a matching PendingIntent that already exists is reused with
     * its old extras, and intent matching ignores extras, so the caller must pass distinct request
     * codes for different tracks.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String track, final int requestCode)
    {
    	final Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);

        // The playlist id is added only when a playlist is given. Without it the service has only
        // the manager prefix and the load intent to find the list.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX", Podcast36996_PlaylistManager.getPrefix());
        // A null or empty title leaves the TITLE extra out, instead of sending an empty string.
        if (track != null && !track.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app961101.extra.TITLE", track);
        }

        // The inner load intent takes its own fresh request code, so it does not replace the load
        // PendingIntent of an earlier autoplay request.
        final Intent loadIntent = Podcast36996_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions that
     * SetRingtoneService sends after setAsSound, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. On LOADED or EXPANDED it adopts the manager's list, keeps
     * the current repeat and shuffle modes, syncs the list with the playback service and rebinds
     * the adapter. LOADED also writes the list back, and EXPANDED also ends the refresh animation.
     * NOT_LOADED falls back to building the list from resources and expanding it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Computed before the playlist field is replaced, so the check compares the service
            // against the list this screen had. A service with no playlist counts as this list, so
            // the new list is handed to it.
            boolean isPlayingThisList = false;
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (audioService != null) {
                    final Playlist svcPlaylist = audioService.getPlaylist();
                    isPlayingThisList = svcPlaylist == null || svcPlaylist.matches(playlist);
                }
                // The modes are read before the swap, so the adopted list keeps this screen's
                // repeat preference and the shuffle mode in force, not whatever the loaded file
                // held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast36996_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the new list the service's current index and playback state when both
                    // lists match, before the adapter shows it.
                    setPlaylistFromService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingThisList) {
                        // setPlaylistFromService already sets the service playlist when a service
                        // exists. This second call runs only when the service was on this list or
                        // had none.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // The manager found nothing to load. reloadPlaylist seeds the manager with an
                // empty list built from names, asks it to expand and save, and starts the refresh
                // spinner.
                reloadPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService != null) {
                    final Playlist svcPlaylist = audioService.getPlaylist();
                    isPlayingThisList = svcPlaylist == null || svcPlaylist.matches(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast36996_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs whether or not a playlist came back, so the spinner never keeps turning
                // after an expansion broadcast.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // do nothing
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name, so the manager must send one of its enum names.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        // ignoring errors when loading or saving
                        break;
                    // A failed expansion only ends the spinner. Load and save errors leave the
                    // screen unchanged.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback-service events. Every event is dropped unless the service is playing this
     * screen's playlist, so another list's progress never moves this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {		
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_AUDIO_STATE_CHANGED.equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                final int serviceType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Play, pause and stop state is drawn per row, so any state change redraws the
                // whole list. The state name and player type extras are read but do not change
                // what is done.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_AUDIO_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The seek position is in milliseconds, the unit TimeFormatter.formatMillis
                    // takes. The bar's progress is set in the same unit, and a missing extra moves
                    // the bar to 0.
                    final int seekTo = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
                }
            }
            else if (BROADCAST_AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            }
            else if (BROADCAST_AUDIO_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_AUDIO_ERROR.equals(action)) {
                // Playback errors replace the status line. A missing message leaves the old text
                // in place.
                final String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Mirrors cache-service events. Status changes and index loads redraw the rows, deletions of
     * this list's files show a toast, and error text is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {		
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (BROADCAST_CACHE_STATUS_CHANGE.equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_CACHE_DOWNLOADED.equals(action) || BROADCAST_CACHE_ALREADY_IN_CACHE.equals(action)) {
                final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(sourceUri);
                    }
                }
            }
            else if (BROADCAST_CACHE_DELETED.equals(action)) {
                // The cache service serves every list. The toast appears only when the deleted uri
                // belongs to this playlist.
                final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(sourceUri) != -1) {
                            Toast.makeText(Podcast36996.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if (BROADCAST_CACHE_LOADED.equals(action)) {
                // Reacts only to the shared index and this list's index. A newly loaded index
                // starts a new sync pass before the redraw, so rows show corrected flags once that
                // pass finishes.
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (fileName != null && (fileName.equals(SHARED_CACHE_INDEX) || fileName.equals(CACHE_INDEX))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (BROADCAST_CACHE_CANCELLED.equals(action)) {
                // do nothing
            }
            else if (BROADCAST_CACHE_ERROR.equals(action)) {
                // A null or empty error message shows nothing.
                final String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast36996.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Links this screen to the playback service. If the service has no list or an empty one, it
     * receives this playlist. If it holds a matching list, this screen adopts the service's
     * instance, so both share one current index and state. A different list leaves the service
     * alone, but the sync still runs, and so does any queued autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder rawBinder)
        {
            // The binder holds a reference to the service, and get() may return null. The playlist
            // handover below is skipped then, and audioBound is still set true.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
            audioBound = true;
            
            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else {
                    // Adopting the service's instance means later index changes on either side are
                    // seen by both, and the adapter is pointed at that same object.
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Once the player is known, the sync can set the PLAYING, STREAMING or PAUSED
                // status of the current item.
                startCacheSync();
                // An explicit autoplay track wins over the pending track-0 request. Both are
                // cleared, so reconnecting later does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Invalidating the options menu makes onPrepareOptionsMenu check again whether
            // goto-current can be shown, now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Links this screen to the cache service. It loads the shared index, makes this list's index
     * active, hands the service to the adapter as its cache index, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
            cacheBound = true;

            // The shared index is preloaded before this list's index is made active. The LOADED
            // broadcasts for either name start another sync through the cache receiver.
            audioCacheService.preloadFile(SHARED_CACHE_INDEX);
            audioCacheService.setActiveFile(CACHE_INDEX);

            // Marks the playback list active only when the service is already playing this
            // playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // The adapter's cache index is cleared so rows stop reading from a service that is
            // gone. audioCacheService itself is not cleared here; onStop clears it.
            cacheBound = false;
            cache = null;
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(null);
            }
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible. blinkOn changes only
     * while the view exists, so the first tick after the view appears shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the current position. It posts itself again 1000 ms later only while
     * playing, so a pause or stop ends the loop and something else must post it again. A position
     * of -1 sets the bar to -1 and shows 0:00.
     */
    private Runnable progressTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null) {
                return;
            }

            final int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTask, 1000);
            }
        }
    };

    /**
     * Checks every playlist item's cache entry off the UI thread. It returns whether any flag or
     * status changed, so onPostExecute redraws the list once instead of once per item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(final Void ... dummy)
        {
            boolean changed = false;
            // The field is read into a local once, so onStop setting it to null during the loop
            // cannot make a later call in this pass hit null.
            final AudioCacheService audioCacheService = Podcast36996.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Storage availability is checked once per pass. If storage is unavailable, every
                // downloaded file counts as missing.
                final boolean isStorageAvailable = FileUtils.isExternalStorageAvailable();
                final boolean isStorageMounted = FileUtils.isExternalStorageMounted();

                if (audioService != null) {
                    // When the service plays a different list, an empty item stands in for the
                    // current one, and play statuses are then only moved to STOPPED, never set.
                    final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = playlist.size(); 
                    // The loop stops at the next item after cancel, so a superseded pass ends
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (audioCacheService.isTracked(uri)) {
                            final CacheItem entry = audioCacheService.getItem(uri);
                            // There are two ways to disagree. A set downloaded flag with no file
                            // clears the flag. A DOWNLOADED status with no flag sets the flag if
                            // the file exists, or resets the status to NONE otherwise. For
                            // example, a deleted file whose status is DOWNLOADED and flag unset
                            // becomes NONE.
                            if (entry.downloaded) {
                                final boolean fileExists = isStorageAvailable && cachedFileExists(audioCacheService, entry.fileName);
                                if (!fileExists) {
                                    audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean fileExists = isStorageAvailable && cachedFileExists(audioCacheService, entry.fileName);
                                if (fileExists) {
                                    audioCacheService.setFlag(uri, true);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState state = entry.state;
                            // Entries left QUEUED are queued for download again when storage is
                            // mounted. This is done only for remote items that are not live
                            // streams.
                            if (isStorageMounted && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLiveStream()) {
                                    audioCacheService.enqueueDownload(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status follows the player. Playing becomes STREAMING
                        // or PLAYING depending on the source, and paused becomes PAUSED. A stopped
                        // player leaves the status as it is.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no playback service only the file checks run. Play statuses are not
                    // touched because nothing says which item is current.
                    final int playlistSize = playlist.size(); 
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        if (audioCacheService.isTracked(uri)) {
                            final CacheItem entry = audioCacheService.getItem(uri);
                            if (entry.downloaded) {
                                final boolean fileExists = isStorageAvailable && cachedFileExists(audioCacheService, entry.fileName);
                                if (!fileExists) {
                                    audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean fileExists = isStorageAvailable && cachedFileExists(audioCacheService, entry.fileName);
                                if (fileExists) {
                                    audioCacheService.setFlag(uri, true);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(final Boolean changed)
        {
            // A cancelled pass never touches the UI, because the pass that replaced it redraws
            // when it finishes.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Each call cancels the previous CacheSyncTask and starts a new one, kept in syncTask so onStop
     * can cancel it.
     */
    private void startCacheSync()
    {
        if (syncTask != null) {
            // cancel(true) may interrupt the old pass. Its loop checks isCancelled, and its
            // onPostExecute is skipped.
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        if (syncTask != null) {
            syncTask.execute();
        }
    }

    /**
     * False for a null or empty file name or a null cache service. Otherwise it checks the file at
     * the path the cache service gives for that name.
     */
    private boolean cachedFileExists(final AudioCacheService audioCacheService, final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Finds the time view on first use and caches it. Nothing is written if the layout has no such
     * view.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell from names, modes and the episode activity class, and hands
     * it to the manager. It then asks the manager service to expand the list from four resource
     * arrays and save the result to the playlist file. The outcome arrives as an EXPANDED or ERROR
     * broadcast, and the refresh spinner runs until then.
     */
    private void reloadPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36996_PlaylistManager.class);
        final Playlist.PlaylistExpander pbuild = new Playlist.PlaylistExpander(this);
        pbuild.name = PLAYLIST_NAME;
        pbuild.source = Playlist.PlaylistSource.MANUAL;
        pbuild.shuffleMode = getShuffleMode();
        pbuild.repeatMode = getRepeatMode();
        pbuild.activityClassName = EPISODE_CLASS_NAME;
        Podcast36996_PlaylistManager.setPlaylist(pbuild.build());

        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36996_track_files);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36996_track_titles);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36996_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36996_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager service to load the stored playlist file, passing the maximum accepted age
     * in milliseconds. onCreate passes one day, or 0 when a track-info dialog is being restored,
     * and onRestart passes one day. The answer comes back as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillisecs)
    {
        final Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.action.LOAD", null, this, Podcast36996_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True for a non-null uri that is not the last one to return no stream information. For
     * example, after a failed lookup for uri "s" it returns false for "s" and true for "t".
     */
    private boolean hasNewHtml(final String trackUri)
    {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work through the handler, because the
     * result may arrive on a thread other than the one that owns the dialogs. The progress dialog
     * is removed before the info dialog is shown, and scrolling starts again at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO); // this will prepare dialog
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, when present, stream information. info is
     * compared with StreamInfo.empty() by identity. For item title "Ep 1" and song "Tune", the
     * title becomes "Ep 1", two line breaks, then "Tune". An empty song title leaves just "Ep 1".
     * Artist, album and year are always set to empty, so callers set them afterwards.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo info)
    {
        final String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            final String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
            // The statistics text is five lines from string resources: online status, current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Loads the banner into the content ad layout after the base class has done its delayed ad
     * work.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Makes index the current track of the playlist before anything else, then needs the adapter's
     * item for that index. It gives the service this playlist and starts it with the play action,
     * the track index and, when the cache has a stored position for the uri, a SEEK_TO extra. If
     * the service is not bound yet, it binds with the same intent.
     */
    private void playTrack(final int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        final AudioItem item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            if (audioCacheService != null) {
                // A negative value means there is no stored position. Zero is still sent, which
                // starts from the beginning.
                final int bytePos = audioCacheService.getProgress(item.uri);
                if (bytePos >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", bytePos);
                }
            }
            startService(intent);
            // The status view reference is dropped, so setStatusText looks it up again.
            titleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }	
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a service. Prev and next go to the
     * service when it plays this list. Otherwise they move this list's own index and redraw, so a
     * later play starts from the new position.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current track, or track 0 when there is no playlist.
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The cycle starts from the list's mode.
            final Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves the repeat mode one step: OFF becomes ONE_TRACK, ONE_TRACK becomes
            // ALL_TRACKS, and ALL_TRACKS becomes OFF. Each step shows a toast through
            // setRepeatMode.
            switch (rmode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist, and stores its enum name
     * under REPEAT_MODE. getRepeatMode reads it back when the next list is built. A null or empty
     * message changes the mode without a toast, as the options menu does.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This preferences file name and key must match the ones in getRepeatMode, or the chosen
        // mode is lost on the next load.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before any list is
                // rebuilt.
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows "go to current track" only when the service is playing this playlist and the list has
     * a current index other than -1. onServiceConnected invalidates the menu so this check runs
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            boolean enableGotoCurrent = false;
            if (playlist != null && audioService != null) {
                final boolean isPlayingThisPlaylist = this.playlist.matches(audioService.getPlaylist());
                final boolean hasCurrent = playlist.getCurrentIndex() != -1;
                enableGotoCurrent = isPlayingThisPlaylist && hasCurrent;
            }
            gotoCurrentMenuItem.setVisible(enableGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu. Share is kept and always shown, or removed, depending on
     * showShareAction. Refresh is kept only when the list can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem must be assigned before startRefreshAnimation. Otherwise the spinner request
        // would just be deferred again instead of expanding the item.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Items that need a missing playlist, and items not handled here, go
     * to the superclass. Otherwise the built intent, if any, is started and true is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Intent intent = null;
        boolean processed = true;

        final int itemId = item.getItemId();
        // Repeat items apply the mode without a toast. Without a playlist they are passed to the
        // superclass.
        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                processed = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                processed = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                processed = false;
            }
        }
        else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle items are left to the superclass.
            processed = false;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            processed = false;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (itemId == R.id.share) {
            // Share text is built in order of preference. First comes the service's now-playing
            // text, unless it is the "no track" placeholder, followed by the playing item's uri.
            // Next comes this list's current item formatted by getTrackTitle. Last comes the app
            // title. For now-playing "Ep 3", the text is listening_to filled with "Ep 3", a space,
            // and the item's uri.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                final String songName = audioService.getNowPlayingText();
                if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, songName);
                }
                final AudioItem chapter = audioService.getCurrentItem();
                if (chapter != null) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " " + chapter.uri;
                    }
                    else {
                        shareText = chapter.uri;
                    }
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getTrackTitle(currentItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        else if (itemId == R.id.goto_current_track) {
            // Opens the episode screen at the current index only when the service plays this list.
            // The playlist is handed to the manager statically for that screen, and CLEAR_TOP
            // reuses an episode screen already in the back stack.
            boolean gotoCurrent = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                gotoCurrent = playlist.matches(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            if (!gotoCurrent || trackIndex == -1) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else {
                intent = new Intent(this, Podcast36996_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", trackIndex);
                Podcast36996_PlaylistManager.setPlaylist(playlist);
            }
        }
        else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshList can scroll back to the
            // same row when the new list arrives.
            saveListPosition();
            reloadPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
        }
        else {
            processed = false;
        }

        if (!processed) {
            return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    /**
     * Sets up the list view before any path can call refreshList, then restores saved state and
     * reads autoplay from the launching intent. It then either starts a playlist load or builds
     * the list directly. When the manager is already loading, it only waits for the manager's
     * broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36996_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppTitles.getTitleIndex(this);
        }

        boolean haveTrackInfoDialog = false;
        // A pending lookup means the activity was recreated during an info lookup, so it counts as
        // having a dialog. That makes the load below use a maximum age of 0.
        if (savedInstanceState != null) {
            haveTrackInfoDialog = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = haveTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML_FILE);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                haveTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restored status text is pushed back into the title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_ACTION_READY, false);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH, false);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE, false);
            pendingRequestCode = savedInstanceState.getInt(STATE_PENDING_REQUEST, -1);
            pendingItemId = savedInstanceState.getInt(STATE_PENDING_ITEM, -1);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index. A missing extra gives -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its file with a maximum age,
        // and a plain list is built at once from the four resource arrays and shown.
        if (!Podcast36996_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36996_track_types, R.array.Podcast36996_track_files);
            if (playlistExpandable) {
                // With no info dialog, a saved list up to one day old (86,400,000 ms) is accepted.
                // A restored dialog passes 0 instead.
                final long maxAge = (!showingTrackInfo && !haveTrackInfoDialog) ? ONE_DAY_MILLIS : 0L;
                refreshNeeded = true;
                loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                final Playlist.PlaylistExpander filledBuild = expander.fromResources(this, R.array.Podcast36996_track_files, R.array.Podcast36996_track_titles, R.array.Podcast36996_track_descriptions, R.array.Podcast36996_track_types);
                filledBuild.source = Playlist.PlaylistSource.MANUAL;
                filledBuild.shuffleMode = getShuffleMode();
                filledBuild.repeatMode = getRepeatMode();
                filledBuild.activityClassName = EPISODE_CLASS_NAME;
                playlist = filledBuild.build();
                refreshList();
            }
        }
        else {
            // When the manager is already busy, refreshNeeded is worked out only on a fresh start,
            // because after recreation it came back from the bundle. A running expansion restarts
            // the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36996_track_types, R.array.Podcast36996_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast36996_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation so the field holds the orientation at creation time.
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Saves everything onCreate reads back. The pending item is written only while a lookup is
     * running. The scroll offset is taken from the live dialog, and only when it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedState.putString(STATE_LAST_BAD_HTML_FILE, lastBadHtml);
        savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View viewScroll = trackInfoView.findViewById(R.id.scrollview);
            if (viewScroll != null) {
                trackInfoScrollY = viewScroll.getScrollY();
                savedState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(STATE_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedState.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
        savedState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATE_STATUS_TEXT, statusText);
        savedState.putInt(STATE_PENDING_REQUEST, pendingRequestCode);
        savedState.putInt(STATE_PENDING_ITEM, pendingItemId);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Callback from dialog manager to create a dialog with the specified id.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children. Both OK and cancel clear showingTrackInfo, so a closed
                // dialog is not brought back after rotation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        showingTrackInfo = false;
                    }	
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }	
                }).create();
            }
            break;
        case DIALOG_PROGRESS:
            {
                // The indeterminate progress dialog shown during a lookup. Cancelling it stops the
                // lookup, drops the pending item and removes the dialog, so a later open starts
                // fresh.
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = pdialog;
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Callback from dialog manager to populate the dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_PROGRESS:
            {
                // With no pending item there is nothing to look up. Removal is posted so that it
                // runs after the dialog manager has finished showing this dialog.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }	
                        });
                    }
                    break;
                }
                // Live streams are queried with FileMetadataTask, unless this uri is the last one
                // that gave no info. In that case the dialog shows at once without stream details.
                if (item.source.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        final FileMetadataTask loader = new FileMetadataTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(final StreamInfo info)
                            {
                                // A null or empty result records this uri as the last bad one, so
                                // the next open shows the dialog without fetching.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = loader;
                        loader.execute(new String[] { item.uri });
                    }
                    else {
                        // A stream already known to return nothing shows the dialog at once with
                        // only the item's own title and description.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    break;
                }

                // Tracks that are not live streams take artist, album and year from the file's
                // metadata through one shared callback. Assets are opened locally, and other uris
                // use the remote loader.
                pendingItem = item;
                final TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfoLoaded(final TrackInfo info)
                    {
                        // Clears the lookup state on the callback thread, then does the dialog
                        // work through the handler.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                    // fillTrackInfo empties artist, album and year, so the loaded
                                    // values must be applied after it, not before.
                                    fillTrackInfo(item, null);
                                    if (info != null) {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoLoader task = new AssetInfoLoader(callback);
                    infoTask = task;
                    try {
                        final String trackFileName = item.uri;
                        // Asset paths are relative to the playlist folder. Folder "pod" with uri
                        // "e1.mp3" opens "pod/e1.mp3", and a null or empty folder opens "e1.mp3".
                        final String prefix = playlist.folder;
                        final String fileName = prefix != null && !"".equals(prefix) ? prefix + "/" + trackFileName : trackFileName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                    }
                    catch (final IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }	
                            });
                        }
                    }
                }
                else {
                    final Bad7HtmlLoader task = new Bad7HtmlLoader(callback);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                }
            }
            break;
        case DIALOG_TRACK_INFO:
            // Fills the info dialog only while it is meant to be showing. Each section shows its
            // heading, divider and text when the value is non-empty, and hides all three
            // otherwise. A missing title shows the "no title" string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    trackInfoTitleView.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                final View trackInfoArtistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                final View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView trackInfoArtistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeaderView != null) {
                        trackInfoArtistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoArtistHeaderView != null) {
                        trackInfoArtistHeaderView.setVisibility(View.GONE);
                    }				
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.GONE);
                    }				
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }

                final View trackInfoAlbumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                final View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView trackInfoAlbumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeaderView != null) {
                        trackInfoAlbumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoAlbumHeaderView != null) {
                        trackInfoAlbumHeaderView.setVisibility(View.GONE);
                    }				
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.GONE);
                    }				
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }

                final View trackInfoYearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                final View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView trackInfoYearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeaderView != null) {
                        trackInfoYearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoYearHeaderView != null) {
                        trackInfoYearHeaderView.setVisibility(View.GONE);
                    }				
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.GONE);
                    }				
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }

                final View trackInfoShoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView trackInfoShoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeaderView != null) {
                        trackInfoShoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoShoutcastHeaderView != null) {
                        trackInfoShoutcastHeaderView.setVisibility(View.GONE);
                    }				
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.GONE);
                    }				
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }

                final View trackInfoDescriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                final View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView trackInfoDescriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeaderView != null) {
                        trackInfoDescriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLineView != null) {
                        trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the description has been laid out. It applies only when there is a
                        // description.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoDescriptionHeaderView != null) {
                        trackInfoDescriptionHeaderView.setVisibility(View.GONE);
                    }				
                    if (trackInfoDescriptionLineView != null) {
                        trackInfoDescriptionLineView.setVisibility(View.GONE);
                    }				
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Cancels any lookup and drops the pending item and service reference, so late callbacks have
     * nothing to act on.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The repeat mode last chosen, which setRepeatMode stores; OFF when none is.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name. The
        // default is OFF's name.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Takes over the current track and player state from the audio service's playlist when it is the same list.
     */
    private void setPlaylistFromService(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object but a matching list, the current index
                // is carried over. The service list's index is used if that entry is the track
                // being played. Otherwise the playing item is searched for in the new list, first
                // by item and then by uri. For example, service index 4 with the playing item now
                // at 6 gives 6. An index that is not valid is ignored.
                if (!svcPlaylist.isSameObject(this.playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        // A service playing another list keeps its playlist, and the new list
                        // takes none of its state.
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when it already holds this same
                // object, so the adapter draws the right row state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds share text as listening_to filled with "title (artist, album, date) uri". Only the
     * parts that are present are used. For example, "Ep 1" with album "S2" and no artist or year
     * gives "Ep 1 (S2) " followed by the uri. An item with no title shares just its uri, and a
     * null item shares listening_to with an empty string.
     */
    private String getTrackTitle(final AudioItem item)
    {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            final Date date = DateParser.parse(year);
                            // A date the parser cannot read (null) is shared as it is.
                            title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            final Date date = DateParser.parse(year);
                            title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }
                    }
                    else if (hasYear) {
                        final Date date = DateParser.parse(year);
                        title += date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year;
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    message = title + " ";
                }
                message += item.uri;
            }
            else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Looks up the seek bar, reads the default play mode, binds the playback service, starts and
     * binds the cache service, and registers all four receivers. Each step runs only when it has
     * not already been done, so a repeated onStart does no double work.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        seekBar = findViewById(R.id.seekbar);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with the START action and player type 2 is done at most once until onStop clears
        // the flags.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            final Intent baseIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, this, AudioService.class);
            baseIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(baseIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Already bound or starting: only reselect the index files, because the connection
        // callback does this on first connect.
        if (cacheBound || cacheStarted) {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.preloadFile(SHARED_CACHE_INDEX);
                audioCacheService.setActiveFile(CACHE_INDEX);
            }
        }
        else { // !cacheBound && !cacheStarted
            cacheStarted = true;
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds it, so downloads can continue.
            final Intent baseIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(baseIntent);
            bindService(baseIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        // Receivers are created only when the field is null. onStop sets each one back to null
        // after unregistering it, so every start registers each receiver exactly once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_CACHE_DOWNLOADED);
            filter.addAction(BROADCAST_CACHE_STATUS_CHANGE);
            filter.addAction(BROADCAST_CACHE_ALREADY_IN_CACHE);
            filter.addAction(BROADCAST_CACHE_DELETED);
            filter.addAction(BROADCAST_CACHE_LOADED);
            filter.addAction(BROADCAST_CACHE_CANCELLED);
            filter.addAction(BROADCAST_CACHE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_AUDIO_STATE_CHANGED);
            filter.addAction(BROADCAST_AUDIO_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_AUDIO_POSITION_CHANGED);
            filter.addAction(BROADCAST_AUDIO_TRACK_CHANGED);
            filter.addAction(BROADCAST_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable list unless a save is already running, cancels the
     * sync, unbinds playback, detaches the cache from the adapter and asks for the index to be
     * saved before unbinding the cache, and then unregisters the receivers and drops the cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast36996_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex(null);
        }
        // The cache index is saved while the service reference is still held. The lines below set
        // audioCacheService to null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stores the text so it survives rotation, and shows it in the track title view, looking that
     * view up on first use.
     */
    private void setStatusText(final String msg)
    {
        statusText = msg;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Returning from the system write-settings screen. If the permission is now granted and a
     * request is pending, the flow moves on to the storage permission. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that a configuration change is retaining an instance. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        final Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * Coming back from a stopped state, an expandable list is brought up to date using the
     * manager's last status. EXPANDED triggers a new expansion, SAVED reloads the file if it is at
     * most one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Podcast36996_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback position when leaving, so the list reopens where it
        // was.
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request,
     * so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else {
            // the refresh action isn't available yet; start when the options menu is created
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the spinner if the item exists. It always clears the deferred flag, so a stopped
     * refresh is not restarted when the menu is rebuilt.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On a granted storage permission, sets the saved track as the matching sound type. Unknown
     * codes go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        case REQUEST_CODE_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case REQUEST_CODE_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private boolean isPlayingThisPlaylist()
    {
        final boolean isPlayingThisPlaylist = audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    /**
     * The write-settings permission exists only from API 23 (M). Before that the check always
     * succeeds.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, the rationale dialog
     * or the system prompt takes over and the request stays pending for
     * onRequestPermissionsResult. If it is granted, the sound is set now and the pending request
     * is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The request code comes from the field, because the dialog callback
                            // runs later than the call that saved it.
                            ActivityCompat.requestPermissions(Podcast36996.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        }
                        else {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_SET_RINGTONE:
            setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_CODE_SET_NOTIFICATION:
            setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_CODE_SET_ALARM:
            setAsSound(itemId, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. onActivityResult picks the flow up again with REQUEST_CODE_WRITE_SETTINGS.
     * Declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev453956.app961101"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the BUTTON_POSITIVE check.
        // Dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps a RingtoneManager type to a display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType)
    {
        int resId = R.string.ringtone;
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }	
        return getString(resId);
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failed check shows a toast and returns. If all pass, SetRingtoneService
     * receives the item, folder and type, and its result arrives as a ringtone broadcast.
     */
    private void setAsSound(final int trackIndex, final int soundType)
    {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // a ringtone can't be set on devices without telephony; notification and alarm sounds still can
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is PHONE_TYPE_NONE, or one with no telephony manager at all,
        // is treated as having no telephony.
        final boolean isPhone = manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class); 
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast36996_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is decided by the shared static helper with the
        // "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(final int lightVibrantColor, final int vibrantColor)
    {
        // -1 means no light vibrant color was extracted, and the toolbar color stays unchanged.
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's state name and current index, in this activity's preferences. refreshList reads
     * listIndex back to restore the scroll.
     */
    void saveListPosition()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager takes the playlist through a static setter, so the save intent carries only the
     * file name. The list must be set before the service handles the intent.
     */
    void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.mivorio.dev453956.app961101.Podcast36996.PlaylistManager.action.SAVE", null, this, Podcast36996_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Podcast36996_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time, and after that points it at the current playlist and
     * cache service. It restores the saved scroll row. A pending autoplay plays only when the
     * service is stopped, or paused on another list, so playback already under way on this list is
     * not interrupted. autoPlayPending is always cleared once a service and playlist exist.
     */
    void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final int listRowId = R.layout.podcast_list_row_podcast36996;
            // The activity is passed twice, as the click listener and as the context-menu
            // listener. The cache service may still be null here, and the cache connection
            // supplies it later.
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, listRowId));
        }
        else {
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheIndex(audioCacheService);
                }
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Opens the episode screen for the tapped row through the interstitial launcher. Negative
     * positions, such as RecyclerView.NO_POSITION (-1), are ignored. The manager holds the
     * playlist for the new screen.
     */
    @Override
    public void onEpisodeClick(final int position)
    {
        if (position < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast36996_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast36996_PlaylistManager.setPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu from the cache and playback state. Remote items that are not
     * cached get download, cancel, stream and live-control items, driven by the cache status.
     * Cached or local items get play, pause, stop, rewind and delete, driven by the playlist's
     * state. Without a cache service only the header and share appear.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCacheSupported = item != null && item.isRemote();
                if (isCacheSupported && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (showCacheMenu) {
                        final CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. For example, NONE or STOPPED offers it, and
                        // download-and-play is added too unless the item is STREAMING.
                        final boolean canDownload = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ||
                                state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING ? false : true;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(MENU_GROUP_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    final boolean isBeingDownloaded = audioCacheService != null ? audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING : false;
                    if (isBeingDownloaded) {
                        contextMenu.add(MENU_GROUP_CACHE_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    final boolean canStream;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        canStream = state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING ||
                                state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING ? false : true;
                    }
                    else {
                        canStream = false;
                    }
                    if (canStream) {
                        contextMenu.add(MENU_GROUP_CACHE_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service plays this list and the list's
                    // current index is this position.
                    final boolean isCurrentTrack = audioService != null ? playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position) : false;
                    final boolean isPlaying = isCurrentTrack ? audioService.isPlaying() : false;
                    if (isCurrentTrack && isPlaying) {
                        contextMenu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    final boolean isCurrentTrack = audioService != null ? playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position) : false;
                    // The cached-item branch reads the playlist's stored state instead of querying
                    // the service. Play is offered unless this row is current and Playing. Pause
                    // is offered while Playing or Preparing. Stop is offered in any state except
                    // Stopped.
                    final AudioService.PlaybackState serviceState = playlist.state;
                    if (!(isCurrentTrack && serviceState == AudioService.PlaybackState.Playing)) {
                        contextMenu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (serviceState == AudioService.PlaybackState.Playing || serviceState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (serviceState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.isCached(item.uri)) {
                        contextMenu.add(MENU_GROUP_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. An id of -1 belongs to a
     * menu item that is not from this list, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            break;
        case MENU_GROUP_SET_RINGTONE:
            // Set-as-sound flows first ask for the write-settings permission if it is missing,
            // then for the storage permission, and then call setAsSound. Each step keeps the
            // position in pendingItemId.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                }
            }
            break;
        case MENU_GROUP_SET_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                }
            }
            break;
        case MENU_GROUP_SET_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_CODE_SET_ALARM, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                }
            }
            break;
        case MENU_GROUP_SHARE:
            {
                if (!shareEnabled) {
                    break;
                }
                // Shares the row's formatted title. The app-title fallback covers an empty result.
                // A missing item or missing playlist shows an error toast instead.
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String shareText = getTrackTitle(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        // Each request gets a fresh request code, so the play PendingIntents for
                        // different tracks stay distinct. The bound service is used directly when
                        // there is one, and otherwise the download is started with an intent
                        // carrying the same PendingIntent.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, position, item.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
                            }
                            else {
                                final Intent baseIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                baseIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                baseIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                                baseIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(baseIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        case MENU_GROUP_CACHE_DOWNLOAD:
            {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download with no autoplay. If not bound, the start intent sets
                            // AUTOPLAY to false.
                            audioCacheService.enqueueDownload(item.uri, false);
                        }
                        else {
                            final Intent baseIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            baseIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            baseIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                            startService(baseIntent);
                        }
                        return true;
                    }
                }
            }
            break;
        case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
            {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
            }
            break;
        // Stream and play share one path. playTrack passes a stored cache position, if any, so
        // playback resumes where it left off.
        case MENU_GROUP_CACHE_STREAM:
        case MENU_GROUP_PLAY:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case MENU_GROUP_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing. Otherwise they fall through and return true without doing
                // anything.
                final boolean isCurrentTrack = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case MENU_GROUP_STOP:
            {
                final boolean isCurrentTrack = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        // For the current track it seeks the player to 0 and resets the stored position. For other
        // rows it only resets the stored position. The rows are redrawn so progress markers clear.
        case MENU_GROUP_REWIND:
            {
                if (audioService != null && playlist != null) {
                    boolean restartViews = false;
                    final boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        restartViews = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        restartViews = true;
                    }
                    if (restartViews) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
        case MENU_GROUP_CACHE_DELETE:
            {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // The deletion runs in the cache service. Its DELETED broadcast
                            // reaches the cache receiver, which shows the toast for this list's
                            // files.
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        else {
                            final Intent baseIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            baseIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(baseIntent);
                            return true;
                        }
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every group handled above counts as consumed, even when its preconditions failed.
        return true;
    }
}
