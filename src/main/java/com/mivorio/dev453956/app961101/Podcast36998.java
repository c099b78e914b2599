/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and per-track
 * actions through two bound services, AudioService and AudioCacheService. onCreate either builds
 * the playlist from resource arrays or asks Podcast36998_PlaylistManager to load it. The manager
 * answers through local broadcasts, which PlaylistManagerReceiver turns into a new playlist field
 * that is then synchronized with the audio service. onStart binds both services and registers four
 * receivers; onStop saves the playlist, unbinds the services and unregisters the receivers, so the
 * service references are usable between those calls. CacheSyncTask reconciles each track's cache
 * state with the files on disk and with the player's state.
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

import com.mivorio.dev453956.app961101.AudioService.PlaybackState;
import com.mivorio.dev453956.app961101.CacheItem.CacheState;
import com.mivorio.dev453956.app961101.EpisodeAdapter.ContextMenuListener;
import com.mivorio.dev453956.app961101.EpisodeAdapter.EpisodeClickListener;
import com.mivorio.dev453956.app961101.Playlist.AdvanceReason;
import com.mivorio.dev453956.app961101.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app961101.Playlist.PlaylistSource;
import com.mivorio.dev453956.app961101.Playlist.RepeatMode;
import com.mivorio.dev453956.app961101.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own listener for the player buttons, for taps on episode rows and for building a
 * row's context menu; refreshList passes this activity to EpisodeAdapter three times.
 */
public class Podcast36998 extends MivorioActivity implements View.OnClickListener, EpisodeClickListener, ContextMenuListener {
    /* CONSTANTS */
    private static final String CACHE_FILE = "Podcast36998_cache.dat";
    /**
     * Playlist file the manager service loads from, saves to and expands into.
     * requestPlaylistLoad, expandPlaylist and savePlaylist all pass it as FILENAME, and
     * buildPlayPendingIntent packs a load intent for the same file.
     */
    private static final String PLAYLIST_FILE = "Podcast36998_playlist.json";
    /**
     * Value sent as the PLAYER_TYPE extra, and assigned to audioService.playerType each time this
     * activity hands the service a playlist or adopts the service's own one.
     */
    private static final int AUDIO_PLAYER_TYPE = 2;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. onCreate and onRestart send it as the
     * manager's MAX_AGE_MILLISECS extra; onCreate sends 0 instead when a track-info dialog was
     * showing or being fetched before recreation.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * Context-menu group ids. Each menu.add call passes one of these as the group and the row
     * position as the item id, so onContextItemSelected switches on getGroupId and reads the track
     * from getItemId; a group that no case handles goes to the superclass.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM_AUDIO = 14;
    private static final int MENU_PLAY_SELECTED_TRACK = 15;
    private static final int MENU_PAUSE_SELECTED_TRACK = 16;
    private static final int MENU_STOP_SELECTED_TRACK = 17;
    private static final int MENU_REWIND_SELECTED_TRACK = 18;
    private static final int MENU_DELETE_CACHED_FILE = 19;
    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills or starts;
     * showDialog(DIALOG_GETTING_TRACK_INFO) is what starts a metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes with two uses: they are the runtime-permission codes passed to
     * requestPermissions, and setSoundWithPermission and onRequestPermissionsResult map them to a
     * RingtoneManager type (1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM).
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * startActivityForResult code for the system write-settings screen. onActivityResult reacts to
     * this code alone and then continues the request parked in pendingRequestCode.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    /* FIELDS */
    private static boolean downloadEnabled = true;
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 until onCreate resolves it through AppTitles. The index picks the app title used as share
     * text when no track label is available.
     */
    int titleIndex = -1;
    /**
     * Bound AudioService, set by audioServiceConnection and cleared in onDestroy. The play, pause
     * and stop buttons do nothing while it is null, so taps made before the connection arrives are
     * ignored.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache connection, not the audio one: true while AudioCacheService is connected.
     * Together with audioCacheBindRequested it stops onStart from binding twice and tells onStop
     * to unbind.
     */
    private boolean audioServiceBound;
    /**
     * True from the cache bindService call until onStop. This lets onStop unbind even when the
     * connection callback has not arrived yet.
     */
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Metadata loader started from onPrepareDialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared once its result is handed to showTrackInfoAsync.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Running cache reconciliation. Each new run cancels the previous one first, so a new run
     * replaces the old one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Permission flow in progress: the REQUEST_* code and the track position, each -1 when there
     * is none. They outlive the rationale dialog, the system write-settings screen and recreation
     * through the saved instance state; the permission callbacks reset both to -1 when done.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Default play mode, read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    private boolean playFromStart;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheIndex playlistDataSource;
    private int lastDuration = -536870913;
    private int lastProgress = -536870913;
    private int toolbarColor;

    /**
     * True while the track-info dialog is open. It is saved with the instance state, so onCreate
     * knows a dialog was showing and requests the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private boolean audioServiceConnected = false;
    /**
     * Set when bindService is issued for AudioService, before onServiceConnected runs. onStop
     * unbinds if this or audioServiceConnected is set, which covers a bind still in progress.
     */
    private boolean audioServiceStartRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Whether the track resources need the manager to expand them, as reported by
     * Playlist.isExpandable. When true, the playlist comes from the manager: it is loaded,
     * expanded, reloaded in onRestart and saved in onStop. When false, onCreate builds it once
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean retainingConfiguration;

    /**
     * Flipped by blinkTask on each run, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private String statusText;
    /**
     * Display rotation read in onCreate; it stays -1 when there is no default display.
     */
    private int displayRotationValue = -1;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    /**
     * Stream uri that isNewHtml compares against: a live-stream item whose uri equals it gets its
     * track info shown without a fetch. It is restored from the saved state and declared volatile,
     * so a write on one thread is seen by others.
     */
    volatile String lastBadHtml;

    /**
     * Track position from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, by
     * refreshList or by the audio connection, whichever first finds both a playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds the refresh entry while the options menu has one. refreshing remembers a spinner
     * request made before that item existed, and onCreateOptionsMenu replays it; needRefreshAction
     * decides whether the entry stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    private boolean needRefreshAction;

    /* REFERENCES TO VIEWS IN THE ACTIVITY */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /* FOR EVENT TRACKING */
    private static String buildEventName() {
        // Returns "podcast_event": "Podcast" lowercased, followed by "_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a PendingIntent that starts AudioService with PLAY for one track; it is used as the
     * autoplay action of a download. Besides the track index and player type, it carries the
     * playlist id when there is a playlist, the manager's package prefix, the title when
     * non-empty, and a nested PendingIntent that asks the manager to load PLAYLIST_FILE.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String title, int resultRequestCode) {
        Intent audioServiceIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, context,
                AudioService.class);
        audioServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
        audioServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
        if (playlist != null) {
            audioServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_ID", playlist.id);
        }
        audioServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36998_PlaylistManager.getPackagePrefix());
        if (null != title && !title.isEmpty()) {
            audioServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TITLE", title);
        }

        Intent playlistLoadIntent = Podcast36998_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // Takes a fresh request code per call. With flags 0, getService returns any existing
        // PendingIntent whose request code and intent match, so a distinct code yields a separate
        // PendingIntent instead of reusing a matching one.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
        audioServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

        // resultRequestCode comes from RequestCodes.next in the caller. The play intents for
        // different tracks differ only in their extras, which PendingIntent matching ignores, so a
        // shared code would make a later download reuse an earlier track's play intent.
        return PendingIntent.getService(context, resultRequestCode, audioServiceIntent, 0);
    }

    /* OVERRIDES */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36998_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36998_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so the
        // frequent notifyDataSetChanged calls here do not force it to re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleIndex == -1) {
            titleIndex = AppTitles.getTitleIndex(this);
        }

        // Get state from savedInstanceState
        boolean trackInfo = false;
        // Restores what onSaveInstanceState wrote. trackInfo becomes true when the info dialog was
        // open or a fetch was pending (GettingTrackInfo present), and that later selects a max age
        // of 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status, such as a player error, is pushed back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // refreshing was saved under this key; if it is set, onCreateOptionsMenu starts the
            // refresh spinner once the menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The default of -1 means no permission request was pending.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
        }

        // Process any incoming intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // The value is -1 when the extra is absent, which disables autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // Starts no second job while the manager is already loading or expanding this playlist; in
        // that case the activity waits for the manager's broadcast.
        if (!Podcast36998_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36998_track_types, R.array.Podcast36998_track_files);
            // Expandable playlists come from the manager: the refresh action is kept and a load is
            // requested, which is answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // Otherwise the playlist is built at once from four parallel resource arrays
                // (files, titles, descriptions, types) with the stored repeat mode, and then
                // shown. The name and episode activity match the ones expandPlaylist uses.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.name = "Podcast36998/podcast_playlist_961101_453956_36998";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Podcast36998_track_files,
                        R.array.Podcast36998_track_titles,
                        R.array.Podcast36998_track_descriptions,
                        R.array.Podcast36998_track_types);
                playlistExpander.source = PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = "com.mivorio.dev453956.app961101.Podcast36998_Episode";
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // If in background loading playlist already
            if (savedInstanceState == null) {
                // If first time activity created, set playlist to whether it can be reloaded
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36998_track_types, R.array.Podcast36998_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner when the running job is an expansion; if the menu is not built
            // yet, refreshing records the request instead.
            if (Podcast36998_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Lets the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. Dismissing
     * that dialog by OK or by cancelling clears showingTrackInfo, so it is not restored.
     */
    @Override
    @SuppressWarnings("deprecated")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while metadata is fetched. Cancelling it
                // stops the task, forgets the pending item and removes the dialog, so the next
                // request builds a fresh one; when there is no task, cancelling leaves the state
                // as it is.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is about to show. For the info dialog it fills the views
     * from the trackInfo* fields; for the progress dialog it starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections follows the same rule: its heading, divider line and
                // text are VISIBLE when the field is non-empty and GONE otherwise. The title is
                // the exception and always shows, falling back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine!= null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine!= null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView textView2 = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            // Applies the saved scroll offset in a posted runnable, so it runs
                            // after the new text has been laid out; a scroll made before layout
                            // would act on an unmeasured view.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses a loader by item type. Live streams use FileMetadataTask unless their
                // uri equals lastBadHtml, assets use AssetInfoLoader on an opened file descriptor,
                // and other items use Bad7HtmlLoader on the uri. Results and failures end in
                // showTrackInfoAsync; a missing item or an asset that cannot be opened ends in a
                // posted removal with an error toast.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final String url = item.uri;
                            TrackInfoTask.Listener htmlInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(final StreamInfo info) {
                                    // The empty StreamInfo is a shared sentinel compared by
                                    // reference. Receiving it counts as a failure, which still
                                    // opens the dialog with the item's own title and description.
                                    if (info == null || info == StreamInfo.empty()) {
                                        onFailure();
                                        return;
                                    }
                                    showTrackInfoAsync(item, info);
                                }

                                public void onFailure() {
                                    showTrackInfoAsync(item, StreamInfo.empty());
                                }
                            };

                            // The task is stored before execute, so the progress dialog's cancel
                            // handler and onDestroy can stop it.
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(htmlInfoListener);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{url});
                        }  else {
                            // A stream whose uri matches lastBadHtml, or that has no uri, is shown
                            // at once with an empty StreamInfo, without a fetch.
                            showTrackInfoAsync(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener htmlInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final StreamInfo info) {
                                if (info == null || info == StreamInfo.empty()) {
                                    onFailure();
                                    return;
                                }
                                showTrackInfoAsync(item, info);
                            }

                            // For non-stream items, a failure clears the task and pending item
                            // inside a handler post before showing the dialog with empty metadata.
                            public void onFailure() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        showTrackInfoAsync(item, StreamInfo.empty());
                                    }
                                });
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoLoader assetInfoLoader = new AssetInfoLoader(htmlInfoListener);
                            trackInfoTask = assetInfoLoader;
                            try {
                                // The asset path is the playlist folder plus the item uri: folder
                                // "audio" and uri "ep1.mp3" give "audio/ep1.mp3". With a null or
                                // empty folder the uri is used alone.
                                String fileName = item.uri;
                                String path = playlist.folder;
                                String assetPath;
                                if (path == null || "".equals(path)) {
                                    assetPath = fileName;
                                } else {
                                    assetPath = path + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                assetInfoLoader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Podcast36998.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            Bad7HtmlLoader htmlLoader = new Bad7HtmlLoader(htmlInfoListener);
                            trackInfoTask = htmlLoader;
                            htmlLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed with an error toast,
                    // again posted so it runs after showDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                Toast.makeText(Podcast36998.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the share sentence for a track: the title, then album, artist and formatted date in
     * parentheses, then the uri, all wrapped by the listening_to string. With title "Ep 1", album
     * "Show", artist "Host", no date and uri "ep1.mp3", the argument is "Ep 1 (Show, Host)
     * ep1.mp3". An item without a title contributes just its uri, and a null item contributes an
     * empty string.
     */
    private String buildItemLabel(AudioItem item) {
        boolean hasTrackTitle;
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null  && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The year goes through DateParser and is shown with an abbreviated month and the
                // date; a date the parser cannot read (null) is shared as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE) : year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE) : year);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE) : year;
                    }
                    title += ")";
                }

                hasTrackTitle = title.length() > 0;
                if (hasTrackTitle) {
                    title += " ";
                }
                title += item.uri;
                s = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. The request is recorded
     * first so the callbacks know what to finish. Without the permission, it asks for it (after a
     * rationale dialog when Android says one should be shown) and returns;
     * onRequestPermissionsResult then completes the request. With the permission, it sets the
     * sound at once and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // OK asks for the permission using the stored code, so the answer is
                            // routed as if it had been asked directly; Cancel and back clear the
                            // pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast36998.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Maps the request code to a RingtoneManager type; any other code sets nothing but still
        // clears the pending request.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Entry point for the ringtone, notification and alarm actions: the write-settings permission
     * comes first, then the storage permission. Without write-settings access, the request is
     * parked and the system settings screen is offered; onActivityResult resumes the request.
     */
    private void setSoundOrRequestWriteSettingsPermission(int requestCode, int itemIndex) {
        if (canWriteSettings()) {
            setSoundWithPermission(requestCode, itemIndex);
        } else {
            requestWriteSettingsPermission(requestCode, itemIndex);
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE, passing how old a saved copy may be through
     * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long minimumRefreshMillis) {
        Intent i = new Intent("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.action.LOAD", null, this,
                Podcast36998_PlaylistManager.class);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumRefreshMillis);
        startService(i);
    }

    /**
     * Finishes a metadata fetch. The task and pending item are cleared at once on the calling
     * thread, so a later save no longer records a pending fetch. The dialog work is posted to the
     * handler, which was created with the activity on the main thread, so it runs there whichever
     * thread the loader calls back from.
     */
    private void showTrackInfoAsync(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extraInfo = "";
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // With stream info, the title gets a blank line and the current song
                        // appended. A five-line block is also built: online or offline, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        String lineSeparator = System.getProperty("line.separator");
                        String streamTitle = info.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ?  R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        extraInfo = sb.toString();
                    }
                    // Artist, album and year are blanked so their sections are hidden. The block
                    // goes into the stream section, the description comes from the item, and the
                    // scroll restarts at the top; showDialog then lets onPrepareDialog fill the
                    // views.
                    trackInfoShoutcast = extraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so it tells them apart by which (BUTTON_POSITIVE versus
     * the negative button); back or an outside tap reaches only the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml, and true otherwise, including
     * while lastBadHtml is null.
     */
    private boolean isNewHtml(String htmlPath) {
        return htmlPath != null && !htmlPath.equals(lastBadHtml);
    }

    /**
     * Handles the player buttons. Play, pause and stop need the bound service and send it an
     * action intent. Prev and next go to the service when it is playing this playlist; otherwise
     * they only move this playlist's cursor and redraw the rows, so the next Play starts from the
     * new track.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this activity's playlist before PLAY, and the index sent is
                    // the playlist's current one, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                    startService(intent);

                    buildEventName();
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is
                // applied and announced with a short toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * Handles the return from the write-settings screen. The result code is not used; access is
     * checked again directly. If access was granted and a request is parked, the flow continues to
     * the storage-permission step; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // Opens the episode screen for the tapped row. CLEAR_TOP reuses an episode activity
        // already in the task by clearing the activities above it. The playlist is placed in the
        // manager's static current-playlist slot first, and the launch runs through IntentLauncher
        // after the interstitial step.
        Intent intent = new Intent(this, Podcast36998_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast36998_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-track menu. Play, download and cache entries are added only while the cache
     * service is bound; Share depends on shareEnabled, and nothing at all is added for an invalid
     * position.
     */
    @SuppressWarnings("deprecated")
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        boolean playingPlaylist;

        // Setting context menu header
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                String uri;
                // For a remote track that is not a local file and not yet cached: Download and
                // Download & play are offered unless the cache already queues, downloads, holds or
                // plays it, and Download & play is also withheld while streaming. Cancel appears
                // while downloading, and Stream appears unless the track is already streaming,
                // downloading, downloaded or playing.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.uri)) {

                    if (downloadEnabled) {
                        uri = item.uri;
                        CacheState cacheState = audioCacheService.getStatus(uri);
                        boolean isInCache = cacheState == CacheState.QUEUED ||
                                cacheState == CacheState.DOWNLOADING ||
                                cacheState == CacheState.DOWNLOADED ||
                                cacheState == CacheState.PLAYING;
                        if (!isInCache) {
                            if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    uri = item.uri;
                    if (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING) {
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    CacheState cacheState = audioCacheService.getStatus(uri);
                    boolean isPlayable = cacheState == CacheState.STREAMING ||
                            cacheState == CacheState.DOWNLOADING ||
                            cacheState == CacheState.DOWNLOADED ||
                            cacheState == CacheState.PLAYING;
                    if (!isPlayable) {
                        menu.add(MENU_STREAM_AUDIO, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Player entries use the service's live state. Pause appears when this row is
                    // the current track and playing, Stop when it is playing or paused, and Rewind
                    // when the position is past 0; for other rows, Rewind appears when a saved
                    // progress is above 0.
                    playingPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean isPlayingThisTrack = playingPlaylist && playlist.isCurrent(position);
                    if (isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE_SELECTED_TRACK, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP_SELECTED_TRACK, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND_SELECTED_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_REWIND_SELECTED_TRACK, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // All other items read the state stored on the playlist instead. Play appears
                    // unless this is the current track and Playing, Pause while Playing or
                    // Preparing, Stop unless Stopped, and Delete when a cached copy exists.
                    playingPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    PlaybackState playbackState = playlist.state;
                    boolean isPlayingThisTrack = playingPlaylist && playlist.isCurrent(position);
                    if (!isPlayingThisTrack || playbackState != PlaybackState.Playing) {
                        menu.add(MENU_PLAY_SELECTED_TRACK, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack) {
                        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE_SELECTED_TRACK, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(MENU_STOP_SELECTED_TRACK, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND_SELECTED_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_REWIND_SELECTED_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 is not a position,
        // so such items go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            Intent shareIntent;
            AudioItem audioItem;
            Intent intent;
            boolean playlistMatch;
            // Groups that break out without acting still reach the final return true, so a click
            // in a handled group is consumed.
            switch (group) {
                case MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        setSoundOrRequestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        return true;
                    }
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setSoundOrRequestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        return true;
                    }
                    break;
                case MENU_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setSoundOrRequestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        return true;
                    }
                    break;
                // Share sends a plain-text ACTION_SEND with the label from buildItemLabel, or a
                // sentence naming the app when the label is empty. A missing playlist or item
                // gives an error toast instead.
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent intentToSend = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String extraText;
                                String itemLabel = buildItemLabel(audioItem);
                                if (itemLabel.length() == 0) {
                                    extraText = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                                } else {
                                    extraText = itemLabel;
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                                intentToSend = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intentToSend != null) {
                            startActivity(intentToSend);
                            return true;
                        }
                    }
                    break;
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // starts the fetch, and showTrackInfoAsync opens the result.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioItem playlistItem = audioItem;
                            boolean streaming = playlistItem.source.isLiveStream();
                            pendingTrackInfoItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; otherwise the click has no effect.
                case MENU_PAUSE_SELECTED_TRACK:
                    if (audioService != null && playlist != null) {
                        playlistMatch = playlist.matches(audioService.getPlaylist());
                        if (playlistMatch && playlist.isCurrent(position)) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setPlaylistActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case MENU_STOP_SELECTED_TRACK:
                    if (audioService != null && playlist != null) {
                        playlistMatch = playlist.matches(audioService.getPlaylist());
                        if (playlistMatch && playlist.isCurrent(position)) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setPlaylistActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // For the current track, the player seeks to 0 and the saved progress is reset.
                // For any other track, only the saved progress is reset, so playTrack later sends
                // SEEK_TO 0 and the track starts over. The rows are redrawn in both cases.
                case MENU_REWIND_SELECTED_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        playlistMatch = playlist.matches(audioService.getPlaylist());
                        if (playlistMatch && playlist.isCurrent(position)) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            done = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            done = true;
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Download & play applies to remote, non-live tracks. The play PendingIntent gets
                // its own request code and goes to the cache service along with the download. If
                // that service is not bound, the same request travels as a DOWNLOAD intent with
                // AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                int resultRequestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, resultRequestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // A plain download uses the same routing as above, but without an autoplay intent
                // and with AUTOPLAY false on the intent path.
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Stream and Play share playTrack, which resumes from the cache service's saved
                // progress when there is one.
                case MENU_STREAM_AUDIO:
                case MENU_PLAY_SELECTED_TRACK:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // With the cache service bound, the file is deleted directly; otherwise a DELETE
                // intent starts the service to do it.
                case MENU_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown group
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the list menu, then either pins Share as an always-visible action or removes it,
     * and keeps Refresh only when needRefreshAction is set. A spinner requested before the menu
     * existed is replayed here, because updateRefreshAnimation could only record it at that time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata task and drops the pending item. The service is only dereferenced
        // here, because unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; anything not handled falls through to the superclass, whose answer
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                handled = true;
                break;
            // Refresh saves the scroll position, then asks the manager to expand the playlist
            // again; the result comes back as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The default label sits in the middle of the switch, but a switch picks it only when
            // no case matches, so the cases after it are reached normally.
            default:
                break;
            case R.id.goto_current_track:
                // Uses the same test as onPrepareOptionsMenu: the service must hold a matching
                // playlist that has a current index. If it does, the episode screen opens at that
                // index; otherwise a toast says there is no current track.
                boolean done = false;
                if (playlist != null && audioService != null) {
                    boolean isMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isMatchingPlaylist && index != -1) {
                        done = true;

                        Intent intent = new Intent(this, Podcast36998_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast36998_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!done) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The repeat choices in the menu need a playlist and show no toast, unlike the repeat
            // button.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track string, plus the current item's uri: "Ep 2" and "ep2.mp3" give
            // listening_to("Ep 2") followed by " ep2.mp3". Without a track it uses the playlist's
            // current item, and as a last resort a sentence naming the app.
            case R.id.share:
                String trackAndTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackAndTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackAndTitle.length() > 0) {
                            trackAndTitle += " ";
                        }
                        trackAndTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackAndTitle = buildItemLabel(currentItem);
                }

                if (trackAndTitle.length() == 0) {
                    trackAndTitle = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackAndTitle);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the first fully visible row and the playback state each time the activity leaves the
     * foreground; refreshList restores the row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * Go to current track is visible only when the service holds a playlist matching this one and
     * that playlist has a current index. supportInvalidateOptionsMenu, called after connecting or
     * loading, re-runs this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean b = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (b && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage-permission flow. A grant sets the parked sound for
     * pendingItemIndex, and a denial does nothing. The parked request is cleared afterwards in
     * every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[],
                                           int[] grantResults) {
        int requestType;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOrSound(pendingItemIndex, requestType);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOrSound(pendingItemIndex, requestType);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestType = RingtoneManager.TYPE_ALARM;
                    setRingtoneOrSound(pendingItemIndex, requestType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED triggers a new expansion, and SAVED triggers a load that
     * accepts copies up to a day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Podcast36998_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is saved only while a fetch is in
     * flight, and the dialog's scroll offset only while the info dialog is showing; otherwise
     * TrackInfoScrollY is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionItem", pendingItemIndex);
    }

    /**
     * Connects what the list needs while visible: it binds AudioService, starts and binds
     * AudioCacheService, and registers the four local receivers. Each step is guarded by a flag or
     * a null receiver that onStop resets, so each bind and registration happens once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        seekBar = findViewById(R.id.seekbar);

        // Read on each start, so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent is bound but not started; the connection callback delivers the service,
        // then hands over or adopts the playlist.
        if (!audioServiceConnected && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioServiceBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while it is bound.
            startService(startIntent);
            bindService(startIntent, audioCacheConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // When already connected, this reloads the shared cache file and switches back to this
            // activity's own index, as the connection callback does.
            if (audioServiceBound && audioCacheService != null) {
                audioCacheService.preloadFile("audio_cache.dat");
                audioCacheService.setActiveFile(CACHE_FILE);
            }
        }

        // The receivers use LocalBroadcastManager, which delivers only broadcasts sent through it
        // in this process; onStop unregisters them.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only save playlist to file if it is expandable and the playlist manager isn't saving or expanding it
        if (playlistExpandable && !Podcast36998_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the sync task before the services are unbound; its loop checks isCancelled
        // between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or when a bind is still pending, so a bind issued in onStart or
        // playTrack is released.
        if (audioServiceConnected || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceStartRequested = false;
        }

        // The adapter drops the cache index first, and requestSave receives the service before the
        // field is cleared below.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((EpisodeAdapter)adapter).setCacheIndex((CacheIndex)null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioServiceBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops the view references; setStatusText looks the title view up again, and onStart
        // finds the seek bar again.
        titleView = null;
        seekBar = null;

        // Stops the spinner; because refreshing is cleared, a recorded refresh request is
        // forgotten as well.
        stopRefreshAnimation();
    }

    /**
     * 0xffffffff is opaque white in ARGB; a white swatch leaves the stored toolbar colour
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int swatchTextColor) {
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* PRIVATE METHODS */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Before API 23, writing system settings is an install-time permission, so true is returned;
     * from API 23 on it is granted per app in system settings and queried through
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Parks the request, then offers the system write-settings screen for this package. The return
     * arrives in onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSIONS; declining the dialog
     * clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev453956.app961101"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Keeps the text in statusText so it survives recreation. The title view is looked up lazily
     * because onStop and playTrack reset titleView to null.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up on first use and keeps it afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts one track on the bound service. The playlist cursor moves first, so the rows and the
     * service agree on the current track. The item comes from the adapter; with no adapter, item
     * or service, nothing further happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setPlaylistActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // Resumes where the cache service recorded progress. A value of 0, as Rewind
                // leaves it, restarts the track, and a negative value sends no SEEK_TO.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // Drops titleView so the next status text looks the view up again.
            titleView = null;
            // If the service was not connected yet, the play intent is also bound, and the
            // connection callback finishes the hand-over.
            if (!audioServiceConnected) {
                audioServiceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid position and a non-live item; each
     * missing piece gives its own toast. SetRingtoneService does the work with the item, the
     * playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        final String status = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(status);
        if (mounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A ringtone needs a phone radio: a device reporting PHONE_TYPE_NONE is
                        // refused, while a missing TelephonyManager counts as capable.
                        // Notification and alarm sounds skip this check.
                        boolean isGsm = telephonyManager == null ||
                                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (isGsm || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service is bound and holds a playlist matching this one. This decides whether
     * prev and next go to the service and whether service broadcasts apply here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, and stores the enum name
     * under REPEAT_MODE, where getRepeatMode reads it for new playlists. A single Toast is reused,
     * so quick taps update one toast instead of stacking several.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the next read.
                sharedPreferencesEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and then save it to
     * PLAYLIST_FILE. The spinner starts now; PLAYLIST_EXPANDED, or an ERROR carrying
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36998_PlaylistManager.class);
        // A placeholder built from resources becomes the manager's current playlist before EXPAND
        // starts. name and activityClassName match the ones used in onCreate.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Podcast36998/podcast_playlist_961101_453956_36998";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = "com.mivorio.dev453956.app961101.Podcast36998_Episode";
        Podcast36998_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36998_track_files);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36998_track_titles);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast36998_track_descriptions);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36998_track_types);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        updateRefreshAnimation();
    }

    /**
     * Shows the current playlist. On the first call it creates the adapter; later it swaps the
     * adapter's playlist and attaches the cache index when bound. It then restores the saved
     * scroll row and handles a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast36998));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheIndex(audioCacheService);
                }
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // listIndex is written by saveListState; it defaults to 0, the top, when nothing was
            // saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits until both the playlist and the service exist. It plays only when the
        // service is stopped, or paused on another playlist, so a track already playing here is
        // not restarted; the request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFromStart = false;
            } else if (playFromStart) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
                playFromStart = false;
            }
        }
    }

    private RepeatMode getRepeatMode() {
        // The mode last chosen, which setRepeatMode stores; OFF when none is.
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track it plays. If the
     * service holds a different object from this activity's playlist, that object must match the
     * new list, or the service is left alone. The current index is kept when it still names the
     * playing item; otherwise the playing item is searched for in the new list, first as an item
     * and then by uri.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isSameObject((Object) playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Playlist content matches; check if a different track within new playlist
                    // is currently playing
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1 when the item is
                    // gone, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        // The new playlist isn't set in the audio service yet, so its current index can change here
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show the
                // player's status.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). The playback state
     * and current track are stored beside it when there is a playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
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

    /**
     * Publishes the playlist through the manager's static slot before sending the SAVE intent,
     * which names PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.action.SAVE", null, this,
                Podcast36998_PlaylistManager.class);
        i.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast36998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Starts the spinner on the refresh item if the menu exists; otherwise it records the request
     * in refreshing for onCreateOptionsMenu.
     */
    private void updateRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and clears any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /* SERVICE CONNECTIONS */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes AudioService from the binder's serviceReference. Nothing in the block below runs
        // until a playlist exists, but the menu is rebuilt in any case.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceConnected = true;

            // Hands the playlist over on connect. An empty service gets this playlist. A service
            // with a matching playlist keeps its own object, which this activity and the adapter
            // adopt so both share one cursor and state. A service holding a different playlist is
            // left playing it.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setPlaylistActive(true);
                } else {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setPlaylistActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((EpisodeAdapter)adapter).setPlaylist(oldPlaylist);
                        }
                    }
                }

                // A new sync run replaces any earlier one; then a pending autoplay or
                // play-from-start runs, now that the service is available.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            // Rebuilds the options menu so Go to current track reflects the connected service.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // On connect, the cache service preloads the shared audio_cache.dat, makes this activity's
        // CACHE_FILE active, is attached as the adapter's cache index, and the states are
        // resynced.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioServiceBound = true;

            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setActiveFile(CACHE_FILE);

            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }
            RecyclerView.Adapter basePodcastAdapter = recyclerView.getAdapter();
            if (basePodcastAdapter != null) {
                EpisodeAdapter episodeAdapter = (EpisodeAdapter)basePodcastAdapter;
                episodeAdapter.setCacheIndex(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Only the binding is lost here: the flag is cleared and the adapter detached, while
        // audioCacheService keeps its last value until onStop.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            playlistDataSource = null;
            RecyclerView.Adapter basePodcastAdapter = recyclerView.getAdapter();
            if (basePodcastAdapter != null) {
                EpisodeAdapter episodeAdapter = (EpisodeAdapter)basePodcastAdapter;
                episodeAdapter.setCacheIndex((CacheIndex)null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Does nothing until currentTimeView has been looked up; each run applies blinkVisible and
        // then flips it.
        @Override
        public void run() {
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

    // Updates the seek bar and current time every second while playing
    private Runnable seekBarUpdater = new Runnable() {
        // A position of -1 shows as 0:00. The updater reposts itself one second later only while
        // the service reports playing, so after a pause or stop it must be posted again to resume.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /* LISTENERS (ON SERVICE CONNECTIONS MAINLY) */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this activity's playlist, so
         * playback of another list does not touch these rows. A state change redraws all rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingPlaylist;
            String action = intent.getAction();
            isPlayingPlaylist = isPlayingPlaylist();

            if (!isPlayingPlaylist) {
                return;
            }

            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI
                String state = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                int playerMode = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter basePodcastAdapter = recyclerView.getAdapter();
                if (basePodcastAdapter != null) {
                    basePodcastAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label directly from the
                // broadcast's SEEK_POSITION, with 0 when it is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
                // Errors go to the title view through setStatusText, which also keeps them for
                // recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts: a status change redraws the rows, deleting a track that
     * is in this playlist shows a toast, reloading either cache file restarts the sync, and an
     * error with text shows a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean downloadActionEquals;
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter basePodcast = recyclerView.getAdapter();
                if (basePodcast != null) {
                    basePodcast.notifyDataSetChanged();
                }
                return;
            }

            downloadActionEquals = "com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action);
            if (downloadActionEquals || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast36998.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals(CACHE_FILE)) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter basePodcast = recyclerView.getAdapter();
                        if (basePodcast != null) {
                            basePodcast.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast36998.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies the manager's results to the activity and the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameList;
            if ("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before the field is replaced: it is true when the service
                // has no playlist or one matching the old list. The new playlist gets the stored
                // repeat mode, is synchronized with the service and shown, and is set on the
                // service again when sameList is true.
                sameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast36998_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);

                    refreshList();
                    // Saves the loaded list back through the manager right away.
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving, because expandPlaylist asked the manager to
                // save after expanding. The spinner stops whether or not a playlist arrived.
                sameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast36998_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);

                    refreshList();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.Podcast36998.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws on a name that is not a
                // constant. Only ERROR_EXPANDING has a visible effect: it stops the spinner.
                String actionValueName = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS");
                if (actionValueName != null) {
                    PlaylistStatus playlistActionValue = PlaylistStatus.valueOf(actionValueName);
                    switch (playlistActionValue) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache's record of each playlist item with the disk and the player, off the
     * main thread. It returns whether anything changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = Podcast36998.this.playlist;
            AudioCacheService audioCacheService = Podcast36998.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // The storage flags are read once per run, so a change during the loop applies
                // only to the next run.
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean storageMounted = FileUtils.isExternalStorageMounted();
                // With the audio service, the item it plays counts as current only when its
                // playlist matches this one; otherwise AudioItem.empty() is used, so no row is
                // treated as current.
                if (audioService != null) {
                    boolean playlistMatch = Podcast36998.this.playlist.matches(audioService.getPlaylist());
                    AudioItem audioItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = Podcast36998.this.playlist.size();
                    int itemIndex = 0;
                    changed = false;
                    for (; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = Podcast36998.this.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri;
                            CacheState cacheState;
                            uri = item.uri;
                            boolean sameAudioItem = item.isSameAs(audioItem);
                            // For each tracked item, a downloaded flag whose file is gone is
                            // cleared. An item in state DOWNLOADED without the flag gets the flag
                            // when the file exists, or is reset to NONE otherwise. For example,
                            // with state DOWNLOADED, flag false and the file on disk, the flag
                            // becomes true and changed is set.
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only with storage available, a
                                    // non-empty file name and a file at the service's path for
                                    // that name.
                                    boolean fileExists = storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = storageAvailable &&
                                                audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            audioCacheService.setFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // Queued downloads are re-enqueued when storage is mounted and the
                                // item is remote and not live. PLAYING or STREAMING marks on an
                                // item that is not the current one are reset to STOPPED.
                                if (storageMounted && cacheState == CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.source.isLiveStream()) {
                                            audioCacheService.enqueueDownload(item.uri, false);
                                        }
                                    }
                                } else {
                                    if ((cacheState == CacheState.PLAYING ||
                                            cacheState == CacheState.STREAMING) &&
                                            (!playlistMatch || !sameAudioItem)) {
                                        audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is taken from the player: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. A stopped player
                            // leaves it untouched, through continue.
                            if (playlistMatch && sameAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run, and play states are
                    // left as stored.
                    int itemCount = Podcast36998.this.playlist.size();
                    int itemIndex = 0;
                    changed = false;
                    for (; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = Podcast36998.this.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = storageAvailable &&
                                                audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            audioCacheService.setFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (Podcast36998.this.playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled run, or one that changed nothing, leaves the rows
         * alone.
         */
        @Override
        protected void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter basePodcastAdapter = recyclerView.getAdapter();
                if (basePodcastAdapter != null) {
                    basePodcastAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
