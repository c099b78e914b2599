/*
 * Lists a podcast's episodes, playing them through a bound AudioService and tracking downloads and
 * saved progress through a bound AudioCacheService. The playlist is built from resource arrays or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by Podcast37000_PlaylistManager,
 * which returns results through its static loaded-playlist slot and a local broadcast. onStart
 * binds both services and registers four local receivers; onStop saves, unbinds and unregisters.
 * Context menu entries are chosen from cache and playback state and dispatched by group id, the
 * item id carrying the position. Ringtone setting and track info run as multi-step flows held in
 * fields and saved state.
 */
package com.mivorio.dev453956.app961101;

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
import android.content.res.AssetFileDescriptor;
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
import java.lang.ref.WeakReference;
import java.util.Date;

public class Podcast37000 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * True once audioConnection has delivered the service; serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both, so a bind still in flight is also undone.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Taken from the binder's weak reference in audioConnection, so it stays null until the first
     * connection and is nulled again in onDestroy; nearly every caller checks it for null before
     * use.
     */
    private AudioService audioService;
    /**
     * Local, in-process broadcast channel used by all four receivers; fetched in onCreate, before
     * onStart registers anything on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it only when null, and onStop unregisters and nulls it, so repeated onStart calls
     * do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBound is set when cacheConnection connects, audioCacheStarted when onStart starts
     * and binds the cache service; together they stop a second bind, and either one makes onStop
     * unbind.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * Shared with the episode adapter as its cache index and read by the context menu, playTrack
     * and CacheSyncTask; nulled in onStop after unbinding.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs: every place that starts a CacheSyncTask first cancels the previous
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2); updateTrackViews fills it and onSaveInstanceState reads its
     * scroll position, both only while trackInfoShowing is true.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, saved under TrackInfoScrollY and reapplied by
     * updateTrackViews after layout.
     */
    int trackInfoScrollY;
    /**
     * Index handed to AppTitles; -1 until onCreate asks AppTitles for it, then used for the
     * fallback share text.
     */
    int titleIndex = -1;
    /**
     * Gates the Download and Download and Play entries (groups 11 and 12) in the track context
     * menu; it starts true.
     */
    private static boolean downloadEnabled;
    static {
        downloadEnabled = true;
    }
    /**
     * Text for the info dialog, filled by showTrackInfo, saved and restored with instance state
     * and shown by updateTrackViews; an empty or null field hides its whole section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. Set before showDialog(3) and cleared by clearTrackInfo;
     * when still set at a state save it is parceled, and onCreate then restores it and loads the
     * playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed, written by
     * TrackMetadataListener.onError and kept across recreation under LastBad7Html; volatile, so a
     * write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need
     * Podcast37000_PlaylistManager; the playlist is then loaded or expanded by that service and
     * saved in onStop, otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateList or the audio connection plays track 0 and then resets it; onCreate
     * sets it false.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh item; refreshSpinning records a
     * spinner request made while it was null, which onCreateOptionsMenu then honors.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; true only for an expandable playlist, and
     * saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 is meant to be on screen; cleared by its OK button or by cancel,
     * saved as ShowingTrackInfo, and in onCreate it forces the playlist load to max age 0.
     */
    boolean trackInfoShowing;
    /**
     * Request code 1, 2 or 3 and track index of a sound-setting request awaiting a permission
     * answer; -1 means none. Both are saved in instance state, so the answer can still be acted on
     * after the activity is recreated.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerMode audioType = PlayerMode.STREAM;
    private Playlist playlist;
    private CacheIndex cacheIndex;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * One toast reused by setRepeatMode, so fast repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastSeekDuration = -536870913;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Gate context menu groups 1, 2 and 3; while false, selecting those groups does nothing beyond
     * returning true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both adding the Share entry (group 4) to the track menu and acting on it when chosen.
     */
    private boolean shareEnabled = true;
    private int toolbarColor;
    /**
     * Last error text shown in the track_title view; saved as StatusText so onCreate can show it
     * again after recreation.
     */
    private String statusText;
    /**
     * When true the options menu shows Share as an always-visible action with an icon; when false
     * the item is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinkTimer tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; used to run
     * dialog changes from the lookup callbacks on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start, from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * audioConnection and updateList first sees both the service and a playlist consumes it and
     * resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one track: the title, an optional parenthetical of artist, album
     * and formatted date, then the uri, all passed into the listening_to string. Example: title Ep
     * 1, artist Ann, album Talks, no date and uri u give Ep 1 (Ann, Talks) u. With no title only
     * the uri is used, and with no item, title or uri the argument is empty.
     */
    private String describeTrack(final AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // The parenthetical appears only when at least one of artist, album or date is
                // non-empty, and its parts are joined with a comma and a space in that fixed
                // order.
                if (hasArtist || hasAlbum || hasDate) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasDate) {
                            final Date d = DateParser.parse(date);
                            // A date the parser cannot read (null) is shared as it stands.
                            message += ", " + (d != null ? DateUtils.formatDateTime(this, d.getTime(), 524304) : date);
                        }
                    }
                    else if (hasAlbum) {
                        message += album;
                        if (hasDate) {
                            final Date d = DateParser.parse(date);
                            message += ", " + (d != null ? DateUtils.formatDateTime(this, d.getTime(), 524304) : date);
                        }
                    }
                    else if (hasDate) {
                        final Date d = DateParser.parse(date);
                        message += d != null ? DateUtils.formatDateTime(this, d.getTime(), 524304) : date;
                    }
                    message += ")";
                }
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.uri;
            }
            else {
                // Without a title the uri alone is the message; if that is empty too the message
                // stays empty.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // listening_to is a format string taking one argument, so a formatted string comes back
        // even when message is empty.
        return this.getString(R.string.listening_to, message);
    }

    /**
     * The request code and track index are stored first, because onRequestPermissionsResult and
     * the write-settings round trip only get the code back. Codes 1, 2 and 3 map to the ringtone,
     * notification and alarm types.
     */
    private void requestStorageThenSetSound(final int permissionRequest, final int trackIndex) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingPermissionItem = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is still missing and
        // must be asked for before setAsSound can run.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, the request waits for the dialog: OK
            // re-requests with the stored code, any other choice clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the stored code travels as
                            // the permission request code so onRequestPermissionsResult knows
                            // which sound type to set.
                            case -1: {
                                ActivityCompat.requestPermissions(Podcast37000.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast37000.this.pendingPermissionRequest);
                                break;
                            }
                            // -2 is BUTTON_NEGATIVE; it and any other button abandon the pending
                            // request.
                            default:
                            case -2: {
                                Podcast37000.this.pendingPermissionRequest = -1;
                                Podcast37000.this.pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Podcast37000.this.pendingPermissionRequest = -1;
                        Podcast37000.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which reads pendingPermissionItem
            // for the track, so the fields must stay set until then.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequest);
        }
        else {
            // Already granted: act at once. A code outside 1 to 3 sets nothing, and the pending
            // fields are cleared either way.
            switch (permissionRequest) {
                case 1: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Asks Podcast37000_PlaylistManager to read Podcast37000_playlist.json, giving it maxAge in
     * milliseconds. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and a not-loaded reply triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.action.LOAD", null, this, Podcast37000_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast37000_playlist.json");
        loadIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Drops the pending lookup, so a state save does not restart it.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * A newly shown info dialog starts at the top of its text.
     */
    void prepareTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Called by the lookup listeners and AssetLoadFailedRunnable with the result, or
     * StreamInfo.empty() when there is none. It clears the pending lookup at once, then on the
     * handler's thread removes progress dialog 3, fills the track fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.clearTrackInfo();
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast37000.this.removeDialog(3);
                    String status = "";
                    // Only a non-null info that is not the shared empty instance adds stream
                    // details; empty is detected by identity, not by content.
                    if (info != null && info != StreamInfo.empty()) {
                        final String sep = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song; for example item Radio and song Tune give Radio,
                        // two line separators, then Tune.
                        Podcast37000.this.trackTitle = ((info.getSongTitle().length() > 0) ? (item.title + sep + sep + info.getSongTitle()) : item.title);
                        // The status block stacks online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, joined with the platform line
                        // separator.
                        status = Podcast37000.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + Podcast37000.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep + Podcast37000.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + sep + Podcast37000.this.getString(R.string.metadata_max_listeners, info.maxListeners) + sep + Podcast37000.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        Podcast37000.this.trackTitle = item.title;
                    }
                    Podcast37000.this.trackShoutcast = status;
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden in updateTrackViews.
                    Podcast37000.this.trackArtist = "";
                    Podcast37000.this.trackAlbum = "";
                    Podcast37000.this.trackYear = "";
                    Podcast37000.this.trackDescription = item.description;
                    Podcast37000.this.prepareTrackInfoView();
                    // Must be set before showDialog(2), since onPrepareDialog then calls
                    // updateTrackViews, which does nothing while this flag is false.
                    Podcast37000.this.trackInfoShowing = true;
                    Podcast37000.this.showDialog(2);
                    Podcast37000.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the bound service, the current playlist and the
     * REPEAT_MODE preference that getStoredRepeatMode reads back for later playlists. A null or
     * empty message changes the mode silently, as the options menu does; the repeat indicator
     * passes text to toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a playlist built right after this already sees
                // the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        // The mode last chosen, which setRepeatMode stores; OFF when none is.
        return Playlist.RepeatMode.valueOf(this.getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", 0).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Shows the rationale with OK and Cancel both wired to the same listener, which tells them
     * apart by its which argument; dismissing by back or a touch outside goes to cancelListener
     * instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onOkClicked, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkClicked).setNegativeButton(android.R.string.cancel, onOkClicked).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. Example: after a failed lookup
     * for stream s, lastBadHtml is s, so a second request for s returns false and onPrepareDialog
     * shows the dialog without stream details.
     */
    private boolean isDifferentHtml(final String newHtml) {
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    /**
     * First step of sound setting when the app may not yet write system settings: stores the code
     * and track, explains, and on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up; Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int trackIndex) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingPermissionItem = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app961101"));
                        Podcast37000.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    case -2: {
                        Podcast37000.this.pendingPermissionRequest = -1;
                        Podcast37000.this.pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Podcast37000.this.pendingPermissionRequest = -1;
                Podcast37000.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Builds the PendingIntent that starts AudioService playing one track of this playlist with
     * player type 2; Download and Play hands it to the cache service as the autoplay intent. It
     * also nests, under PLAYLIST_LOAD_INTENT, a PendingIntent that starts a load of
     * Podcast37000_playlist.json.
     */
    static PendingIntent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        final Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX", Podcast37000_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app961101.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast37000_PlaylistManager.createLoadIntent(context, "Podcast37000_playlist.json");
        // The nested intent takes a fresh request code from RequestCodes.next(), because
        // PendingIntents with the same request code and an equal intent are treated as one.
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // With flags 0 an existing PendingIntent with the same request code and equal intent is
        // returned with its old extras, so callers pass a fresh requestCode for each play intent.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Shows text in the track_title view, looking the view up only when the cached reference is
     * null; playTrack and onStop null that reference so it is looked up again. The text is kept
     * for state saving.
     */
    private void showStatusText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track current and, when the adapter holds an item there and the service is bound,
     * hands the playlist to the service and starts playback of that index. Nothing is played
     * without the service.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? ((AudioItem)adapter.getItem(trackIndex)) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
            // When the cache service has stored progress of 0 or more for this uri, it is passed
            // as SEEK_TO so playback resumes there; a negative value adds no SEEK_TO.
            int startPosition = -1;
            if (this.audioCacheService != null) {
                startPosition = this.audioCacheService.getProgress(item.uri);
                if (startPosition >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", startPosition);
                }
            }
            this.startService(intent);
            // Dropped so the next showStatusText looks the title view up again.
            this.trackTitleView = null;
            // audioService can be non-null while serviceBound is false, after
            // onServiceDisconnected; the started intent is then also used to bind, with flag 1,
            // BIND_AUTO_CREATE.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item and it is not a live stream, then hands the item, folder and type to
     * SetRingtoneService; each failed check shows its own toast. The outcome comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        final TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
                        // The device counts as a phone when there is no TelephonyManager or its
                        // phone type is not 0 (PHONE_TYPE_NONE); only the ringtone type, 1, needs
                        // a phone, so notification and alarm sounds go ahead on other devices.
                        final boolean isPhone = telephony == null || telephony.getPhoneType() != 0;
                        if (isPhone || type != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int type) {
        // Only the ringtone, notification and alarm types are valid. Anything else throws, so
        // callers must map request codes 1–3 to these.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode screen for a tapped row. Negative positions, such as
     * RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onEpisodeClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast37000_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is published through this static slot rather than the intent; only
        // TRACK_INDEX travels as an extra.
        Podcast37000_PlaylistManager.setLoadedPlaylist(this.playlist);
        // The launch is wrapped in an IntentLauncher and handed to AdLoader.showInterstitial
        // instead of calling startActivity directly.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id is the
     * row position, which onContextItemSelected reads back. Download and playback entries need the
     * cache service bound; Share is added whenever shareEnabled is set.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // This branch covers remote tracks not yet cached. The else branch covers local or
                // cached tracks, whose menu is driven by playlist.state instead of the
                // service.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isCached(item.uri)) {
                    if (Podcast37000.downloadEnabled) {
                        final String url = item.uri;
                        CacheItem.CacheState downloadState;
                        // A manual download is offered only when the track is not queued,
                        // downloading, downloaded or playing; Download and Play is further left
                        // out while the track is streaming.
                        final boolean canManualDownload = this.audioCacheService != null && (downloadState = this.audioCacheService.getStatus(url)) != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                        if (canManualDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String url = item.uri;
                    // Cancel appears only while a download is in progress.
                    final boolean isDownloading = this.audioCacheService != null && this.audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final String url2 = item.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = this.audioCacheService != null && (streamState = this.audioCacheService.getStatus(url2)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isPlaying here only means the service holds this playlist with this row
                    // current; the Pause and Stop entries below also ask the service whether audio
                    // is actually playing or paused.
                    final boolean isPlaying = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    if (isPlaying && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a position past 0 for the current track; for other rows it
                    // needs saved cache progress above 0.
                    if (isPlaying && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local or cached rows take their state from playlist.state instead of the
                    // cache service. Example: the current row paused gives Play, Stop and, with a
                    // position past 0, Rewind; no Pause, since Pause needs Playing or Preparing.
                    final boolean isPlaying2 = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    final AudioService.PlaybackState state2 = this.playlist.state;
                    if (!isPlaying2 || state2 != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying2) {
                        if (state2 == AudioService.PlaybackState.Playing || state2 == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state2 != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a track the cache service reports as cached.
                    if (item != null && this.audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast37000_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast37000.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50 by
     * requestWriteSettingsPermission. The result code is not consulted; on API 23 and later the
     * permission itself is checked with Settings.System.canWrite, and a grant moves on to the
     * storage step with the stored code and track.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.System.canWrite(this)) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                        this.requestStorageThenSetSound(this.pendingPermissionRequest, this.pendingPermissionItem);
                    }
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionItem = -1;
                }
            }
            else if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                // Below API 23 there is no write-settings grant to check, so the flow continues
                // straight to the storage step.
                this.requestStorageThenSetSound(this.pendingPermissionRequest, this.pendingPermissionItem);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Play, pause and stop are sent as
     * intents to the bound service and do nothing while it is null.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands this playlist to the service first, so the service plays this
                    // list's current index, or index 0 when there is no playlist.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        final Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        play.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        play.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                        this.startService(play);
                        Podcast37000.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        final Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pause);
                        break;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        final Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stop);
                        break;
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service holds this playlist it moves tracks itself; otherwise only
                    // the playlist's own cursor moves and the list is redrawn, with no playback
                    // started.
                    if (this.isPlayingThisPlaylist()) {
                        final Intent prev = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(prev);
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // Next mirrors previous, stepping the playlist with advance(MANUAL) when the
                // service holds another list.
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        final Intent next = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(next);
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                case R.id.indicator_shuffle: {
                    String message = null;
                    if (this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = this.getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        message = this.getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode; no playlist counts as OFF, so the first tap then stores
                    // ONE_TRACK.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dispatches a track context menu choice by group id, using the item id as the row position.
     * An item id of -1, and any unknown group, go to super; every known group returns true,
     * whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // lookup for pendingTrackItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Play, and Stream in group 14, both go through playTrack, which resumes from any
            // saved cache progress.
            case 15: {
                this.playTrack(index);
                Podcast37000.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download and Play, for remote non-live tracks only. The play intent built here is
            // handed over as the autoplay intent, with AUTOPLAY set true.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent = buildPlayIntent(this, this.playlist, index, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                // Without a bound cache service the same request goes as a
                                // DOWNLOAD intent, which also starts AudioCacheService if it is
                                // not running.
                                final Intent download = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(download);
                            }
                            Podcast37000.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
                break;
            }
            // Download only: like group 11 but with no play intent and AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(audioItem.uri, false);
                        }
                        else {
                            final Intent download = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                            this.startService(download);
                        }
                        break;
                    }
                }
                break;
            }
            // Cancel needs the bound service; there is no intent path for it.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                break;
            }
            case 14: {
                this.playTrack(index);
                Podcast37000.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and Stop act only when the service holds this playlist with this row
                // current, and re-mark the playlist active with player type 2 before sending the
                // action.
                final boolean isPlaying = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                if (isPlaying) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistActive(true);
                    final Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pause);
                    break;
                }
                break;
            }
            case 17: {
                final boolean isPlaying = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                if (isPlaying) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistActive(true);
                    final Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stop);
                    break;
                }
                break;
            }
            // Rewind: for the current track, seek the player to 0 and clear stored progress; for
            // any other track, only clear stored progress, which needs the cache service. The list
            // is redrawn only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlaylistActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        rewound = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or by a DELETE intent when it is
            // not bound; the later DELETED broadcast brings a toast.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            final Intent download = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", audioItem.uri);
                            this.startService(download);
                        }
                    }
                    break;
                }
                break;
            }
            // Sound setting runs in order: write-settings permission, then storage permission,
            // then setAsSound. When settings can already be written the first step is skipped; the
            // code passed, 1 to 3, selects ringtone, notification or alarm.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.requestStorageThenSetSound(1, index);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        this.requestStorageThenSetSound(2, index);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        this.requestStorageThenSetSound(3, index);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            // Share sends the text from describeTrack as a plain-text SEND intent; without a
            // playlist or item only a toast is shown.
            case 4: {
                if (this.shareEnabled) {
                    Intent share = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String message = this.describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.titleIndex));
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        this.startActivity(share);
                        return true;
                    }
                    break;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores saved state, then gets a playlist: built directly from resource
     * arrays, or requested from Podcast37000_PlaylistManager when it is expandable and the manager
     * is not already loading. The player and cache services are bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast37000_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set when a track-info lookup is being restored, so the playlist load below uses max age
        // 0.
        boolean skipRefresh = false;
        if (this.titleIndex == -1) {
            this.titleIndex = AppTitles.getTitleIndex(this);
        }
        // Keys match those written by onSaveInstanceState; the pending permission fields default
        // to -1, so a missing key means no pending request.
        if (savedInstanceState != null) {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                skipRefresh = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            this.pendingPermissionItem = savedInstanceState.getInt("PendingPermissionItem", -1);
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A requested track is played later, once both the service and a playlist are
            // available.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // A load starts only when the manager is idle; if it is already working, its result
        // arrives later as a broadcast handled by PlaylistManagerReceiver.
        if (!Podcast37000_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37000_track_types, R.array.Podcast37000_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Example: while the info dialog shows or a lookup is restored the max age is 0;
                // otherwise it is 86400000 ms, which is 24 hours.
                final long maxAge = (this.trackInfoShowing || skipRefresh) ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            }
            else {
                // Not expandable: the playlist is built here from the four resource arrays with
                // the stored repeat mode, and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast37000/podcast_playlist_961101_453956_37000";
                final Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Podcast37000_track_files, R.array.Podcast37000_track_titles, R.array.Podcast37000_track_descriptions, R.array.Podcast37000_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = this.getPlayOrder();
                tracks.repeatMode = this.getStoredRepeatMode();
                tracks.activityClassName = "com.mivorio.dev453956.app961101.Podcast37000_Episode";
                this.playlist = tracks.build();
                this.updateList();
            }
        }
        else {
            // On a fresh start expandability is still worked out so the refresh item appears; on
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37000_track_types, R.array.Podcast37000_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now; with no menu yet the
            // request is remembered in refreshSpinning.
            if (Podcast37000_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows the track fields in a scrollable layout, 3 is an
     * indeterminate progress dialog for the lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so updateTrackViews and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Podcast37000.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Podcast37000.this.trackInfoShowing = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running, cancel does nothing
                // extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Podcast37000.this.trackInfoTask != null) {
                            Podcast37000.this.trackInfoTask.cancel(true);
                            Podcast37000.this.trackInfoTask = null;
                            Podcast37000.this.pendingTrackItem = null;
                            Podcast37000.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    /**
     * Share is kept as an always-visible action when shareMenuVisible, else removed; refresh is
     * kept only when refreshNeeded, and a spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the item and service references before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled here go to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            default: {
                break;
            }
            case R.id.goto_current_track: {
                // The labeled block lets a successful launch skip the no_current_track toast;
                // either way the item counts as handled.
                showCurrentTrack: {
                    if (this.playlist != null && this.audioService != null) {
                        // Same test as onPrepareOptionsMenu: the service must hold this playlist
                        // and it must have a current index.
                        final boolean isChildOfService = this.playlist.matches(this.audioService.getPlaylist());
                        final int trackIndex = this.playlist.getCurrentIndex();
                        if (isChildOfService && trackIndex != -1) {
                            intent = new Intent(this, Podcast37000_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", trackIndex);
                            Podcast37000_PlaylistManager.setLoadedPlaylist(this.playlist);
                            this.startActivity(intent);
                            break showCurrentTrack;
                        }
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, followed by the current item's uri; without a service track it
                // falls back to describeTrack for the playlist's current item.
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String name = this.audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, name);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem current = this.playlist.getCurrentItem();
                    message = this.describeTrack(current);
                }
                // When nothing yields text, the app title from AppTitles fills the listening_to
                // string.
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.titleIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so updateList can scroll back to
                // it when the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                Podcast37000.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) || handled;
        }
        return true;
    }

    /**
     * Saves scroll position, player state and current track to preferences on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it refreshes the views from the track
     * fields; for 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 2: {
                this.updateTrackViews();
                return;
            }
            case 3: {
                // Three cases: a live stream not known to fail gets a FileMetadataTask; a stream
                // that failed last time shows the dialog without stream details; other items load
                // from assets or through Bad7HtmlLoader.
                if (this.pendingTrackItem != null) {
                    if (this.pendingTrackItem.source.isLiveStream()) {
                        if (this.isDifferentHtml(this.pendingTrackItem.uri)) {
                            final AudioItem pendingItem = this.pendingTrackItem;
                            this.pendingTrackItem = pendingItem;
                            // TrackMetadataListener records the uri in lastBadHtml on failure,
                            // which the isDifferentHtml check above reads on the next request.
                            final TrackMetadataListener listener = new TrackMetadataListener(this, pendingItem);
                            final FileMetadataTask task = new FileMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[] { pendingItem.uri });
                        } else {
                            this.showTrackInfo(this.pendingTrackItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem pendingItem = this.pendingTrackItem;
                        this.pendingTrackItem = pendingItem;
                        final TrackInfoListener listener2 = new TrackInfoListener(this, pendingItem);
                        // Asset items are opened from the APK's assets, prefixed with the playlist
                        // folder when it is set. Example: folder eps and uri a.mp3 open eps/a.mp3.
                        if (pendingItem.isAsset()) {
                            final AssetInfoLoader loader = new AssetInfoLoader(listener2);
                            this.trackInfoTask = loader;
                            try {
                                final String url = pendingItem.uri;
                                final String folder = this.playlist.folder;
                                final String fileName = (folder != null && !"".equals(folder)) ? (folder + "/" + url) : url;
                                loader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new AssetLoadFailedRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            // Any other item is looked up by uri with Bad7HtmlLoader, reporting
                            // through TrackInfoListener.
                            final Bad7HtmlLoader loader2 = new Bad7HtmlLoader(listener2);
                            this.trackInfoTask = loader2;
                            loader2.execute(new String[] { pendingItem.uri });
                        }
                    }
                    return;
                }
                // No pending item, as after clearTrackInfo or a restore without one: the progress
                // dialog is removed from a posted runnable, so the removal happens after
                // showDialog has returned.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new DismissTrackInfoRunnable(this));
                    return;
                }
                return;
            }
        }
    }

    /**
     * Copies the track fields into the info dialog's views (dialog 2), once they exist.
     */
    void updateTrackViews() {
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                titleView.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            // Each section, made of heading, separator line and text, is shown only when its
            // string is non-empty and otherwise set to GONE, so it takes no space.
            if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is reapplied in a post, once the new text has been laid
                    // out; it is restored only when a description is shown.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    /**
     * The go-to-current-track item shows only when the service holds this playlist and it has a
     * current index, the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean enabled = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean isChildOfService = this.playlist.matches(this.audioService.getPlaylist());
                final int trackIndex = this.playlist.getCurrentIndex();
                if (isChildOfService && trackIndex != -1) {
                    enabled = true;
                }
            }
            gotoCurrent.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made by requestStorageThenSetSound, whose request codes 1 to 3
     * name the sound type. A grant, result 0, sets the stored track's sound; a denial or an empty
     * result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        // The pending fields are cleared after every answer, including codes handed to super.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * On returning to the screen with an expandable playlist, the manager's saved status decides:
     * EXPANDED expands again, SAVED reloads with a max age of 86400000 ms (24 hours), and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Podcast37000_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll position is read from the live
     * view only while it shows; GettingTrackInfo is written only when a lookup is pending, so a
     * restore otherwise sees null.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View scrollViewer = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewer != null) {
                this.trackInfoScrollY = scrollViewer.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingPermissionRequest", this.pendingPermissionRequest);
        outState.putInt("PendingPermissionItem", this.pendingPermissionItem);
    }

    /**
     * Binds the services, prepares the cache files and registers the four local receivers; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.seekBar = this.findViewById(R.id.seekbar);
        this.audioType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding uses the START action with player type 2 and flag 1, BIND_AUTO_CREATE;
        // audioConnection then reconciles the service's playlist with this one.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioConnection, 1);
        }
        // First start: start the cache service, so it keeps running beyond the binding, and bind.
        // Already bound: preload the shared audio_cache.dat and make this screen's file active, as
        // the connection callback does.
        if (!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            final Intent startIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(startIntent);
            this.bindService(startIntent, this.cacheConnection, 65);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.preloadFile("audio_cache.dat");
            this.audioCacheService.setActiveFile("Podcast37000_cache.dat");
        }
        // Listens for download, status, deletion, cache-file load, cancel and error broadcasts
        // from the cache service.
        if (this.audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        // Player broadcasts; AudioServiceReceiver ignores them unless the service holds this
        // playlist.
        if (this.audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Replies from the playlist manager for load, not-loaded, save, expand and error.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Tears down in order: save an expandable playlist unless a save is already running, cancel
     * the sync, unbind the player, detach the cache from the adapter, request a cache save, then
     * unbind the cache and unregister all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast37000_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        final EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex((CacheIndex) null);
        }
        // Comes before the cache reference is nulled below, since requestSave is passed the live
        // service.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheStarted) {
            this.unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A toolbarColor of -1 is ignored, keeping the previous color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int secondaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * True when the service holds a playlist matching this one, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * With the menu item present the spinner is shown by expanding its action view; without it the
     * request is remembered in refreshSpinning, which onCreateOptionsMenu acts on once the item
     * exists.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * Podcast37000_playlist.json afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR
     * with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast37000_PlaylistManager.class);
        // This builder uses the same id, source, modes and activity class as onCreate, without
        // fromResources. It is published through setLoadedPlaylist before the EXPAND service starts.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast37000/podcast_playlist_961101_453956_37000";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getPlayOrder();
        builder.repeatMode = this.getStoredRepeatMode();
        builder.activityClassName = "com.mivorio.dev453956.app961101.Podcast37000_Episode";
        Podcast37000_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37000_track_files);
        expandIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37000_track_titles);
        expandIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37000_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37000_track_types);
        expandIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast37000_playlist.json");
        expandIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps in the
     * playlist and cache index, then scrolls back to the saved listIndex and plays any requested
     * track.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast37000));
        } else {
            final EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheIndex(this.audioCacheService);
                }
            }
        }
        final SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playlistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                // A requested track plays only when the player is stopped, or paused on another
                // playlist, so a track paused on this list is not replaced. Example: AutoPlayTrack
                // 3 while this list is paused leaves playback alone, and the request is still
                // dropped.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playFirstOnLoad) {
                    return;
                }
                final boolean playlistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    /**
     * The play order given to new and reloaded playlists and checked by the shuffle indicator.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playOrder = this.audioService.getShuffleMode();
            }
            else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
     * current track; updateList reads listIndex back.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves through the manager service; the playlist itself goes through the static
     * setLoadedPlaylist slot, and only the file name travels in the intent.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.action.SAVE", null, this, Podcast37000_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast37000_playlist.json");
        Podcast37000_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. With no playlist in the service,
        // the new one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds this activity's own playlist object, no index is
                // remapped and the new list keeps its own current index.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item there is the track being
                    // played; otherwise the playing item is looked up in the new list, first as an
                    // item, then by uri. Example: the service reports index 4 but its item there
                    // differs; the track is found at 2 in the new list, so 2 becomes current.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(playingIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        // Playlist.prepare() runs before any comparison. When the service plays
                        // a different list, that is, neither this activity's playlist nor one
                        // matching the new one, the service is left untouched and nothing is
                        // handed over.
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes over the player's playback state, so the context menu, which
                // reads playlist.state, matches the player.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Cache service connection. On connect it preloads the shared audio_cache.dat, makes
     * Podcast37000_cache.dat active, gives the adapter the service as its cache index and restarts
     * the sync task; on disconnect the adapter loses its cache index.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            Podcast37000.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            Podcast37000.this.audioCacheBound = true;
            Podcast37000.this.audioCacheService.preloadFile("audio_cache.dat");
            Podcast37000.this.audioCacheService.setActiveFile("Podcast37000_cache.dat");
            // Re-marks the playlist active in the player when the player holds this playlist.
            if (Podcast37000.this.audioService != null && Podcast37000.this.playlist != null
                    && Podcast37000.this.playlist.matches(Podcast37000.this.audioService.getPlaylist())) {
                Podcast37000.this.audioService.setPlaylistActive(true);
            }

            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(Podcast37000.this.audioCacheService);
            }
            if (Podcast37000.this.cacheSyncTask != null) {
                Podcast37000.this.cacheSyncTask.cancel(true);
            }
            Podcast37000.this.cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                Podcast37000.this.cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast37000.this.audioCacheBound = false;
            Podcast37000.this.cacheIndex = null;

            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex((CacheIndex) null);
            }
        }
    };

    /**
     * Player connection. On connect it settles which playlist object both sides use, restarts the
     * cache sync so statuses reflect the player, and plays any requested track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            Podcast37000.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            Podcast37000.this.serviceBound = true;

            if (Podcast37000.this.playlist != null && audioService != null) {
                final Playlist servicePlaylist = Podcast37000.this.audioService.getPlaylist();
                // A non-empty matching playlist in the service replaces this activity's copy, so
                // both share one object; a missing or empty one is replaced by this activity's
                // playlist; a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast37000.this.playlist.matches(servicePlaylist)) {
                        Podcast37000.this.playlist = servicePlaylist;
                        Podcast37000.this.audioService.playerType = 2;
                        Podcast37000.this.audioService.setPlaylistActive(true);

                        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast37000.this.audioService.setPlaylist(playlist);
                    Podcast37000.this.audioService.playerType = 2;
                    Podcast37000.this.audioService.setPlaylistActive(true);
                }
                if (Podcast37000.this.cacheSyncTask != null) {
                    Podcast37000.this.cacheSyncTask.cancel(true);
                }
                Podcast37000.this.cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    Podcast37000.this.cacheSyncTask.execute(new Void[0]);
                }

                // Here the requested track is played without the stopped-or-paused check that
                // updateList makes.
                if (autoPlayTrack >= 0) {
                    Podcast37000.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    Podcast37000.this.playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    Podcast37000.this.playTrack(0);
                    Podcast37000.this.playFirstOnLoad = false;
                }
            }

            // The menu is rebuilt so the go-to-current-track item reflects the connected service.
            Podcast37000.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast37000.this.serviceBound = false;
        }
    };

    /**
     * Each tick toggles the elapsed-time view, beginning with invisible since blinkVisible starts
     * false; without that view nothing changes and the flag does not flip.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast37000.this.timeCurrentView != null) {
                if (Podcast37000.this.blinkVisible) {
                    Podcast37000.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast37000.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Podcast37000.this.blinkVisible = !Podcast37000.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the player and re-posts itself every 1000 ms
     * while the player is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 is written to the bar as is, with 0:00 shown instead of a
                    // formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Posted when an asset track cannot be opened. The weak reference lets a destroyed activity be
     * collected while the runnable waits; if it is gone, nothing happens.
     */
    private static class AssetLoadFailedRunnable implements Runnable {
        private final WeakReference<Podcast37000> mainRef;
        private final AudioItem pendingItem;

        AssetLoadFailedRunnable(final Podcast37000 main, final AudioItem item) {
            this.mainRef = new WeakReference<Podcast37000>(main);
            this.pendingItem = item;
        }

        @Override
        public void run() {
            final Podcast37000 main = this.mainRef.get();
            if (main != null) {
                main.removeDialog(3);
                main.showTrackInfo(this.pendingItem, StreamInfo.empty());
            }
        }
    }

    /**
     * Removes progress dialog 3 when no lookup is pending; holds the activity weakly, like the
     * other posted runnables.
     */
    private static class DismissTrackInfoRunnable implements Runnable {
        private final WeakReference<Podcast37000> mainRef;

        DismissTrackInfoRunnable(final Podcast37000 main) {
            this.mainRef = new WeakReference<Podcast37000>(main);
        }

        @Override
        public void run() {
            final Podcast37000 main = this.mainRef.get();
            if (main != null) {
                main.removeDialog(3);
            }
        }
    }

    /**
     * Callback for live-stream lookups. Unlike TrackInfoListener it treats an empty result as
     * failure and records the stream in lastBadHtml, so that stream is not fetched again until
     * another one fails.
     */
    private static class TrackMetadataListener implements TrackInfoTask.Listener {
        private final WeakReference<Podcast37000> mainRef;
        private final AudioItem item;

        TrackMetadataListener(final Podcast37000 main, final AudioItem item) {
            this.mainRef = new WeakReference<Podcast37000>(main);
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final StreamInfo info) {
            // The task reports a failure as an empty result.
            if (info == null || info == StreamInfo.empty()) {
                this.onError(null);
                return;
            }
            final Podcast37000 main = this.mainRef.get();
            if (main != null) {
                main.showTrackInfo(this.item, info != null ? info : StreamInfo.empty());
            }
        }

        public final void onError(final String message) {
            final Podcast37000 main = this.mainRef.get();
            if (main != null) {
                // Remember the failing stream so the lookup is not retried
                main.lastBadHtml = this.item.uri;
                main.showTrackInfo(this.item, StreamInfo.empty());
            }
        }
    }

    /**
     * Callback for asset and web lookups: any result, or none, opens the info dialog, and failures
     * are not remembered.
     */
    private static class TrackInfoListener implements TrackInfoTask.Listener {
        private final WeakReference<Podcast37000> mainRef;
        private final AudioItem item;

        TrackInfoListener(final Podcast37000 main, final AudioItem item) {
            this.mainRef = new WeakReference<Podcast37000>(main);
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final StreamInfo info) {
            final Podcast37000 main = this.mainRef.get();
            if (main != null) {
                main.showTrackInfo(this.item, info != null ? info : StreamInfo.empty());
            }
        }

        public final void onError(final String message) {
            final Podcast37000 main = this.mainRef.get();
            if (main != null) {
                main.showTrackInfo(this.item, StreamInfo.empty());
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev453956.app961101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager replies. LOADED and EXPANDED adopt the published playlist, reapply
     * the stored repeat mode and play order, sync it with the player and show it; NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the player has no playlist or
                // holds one matching the old list, in which case it is given the new one below.
                boolean playerActiveWithPlaylist = false;
                if (Podcast37000.this.audioService != null && (Podcast37000.this.audioService.getPlaylist() == null || Podcast37000.this.audioService.getPlaylist().matches(Podcast37000.this.playlist))) {
                    playerActiveWithPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Podcast37000.this.getStoredRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Podcast37000.this.getPlayOrder();
                final Playlist loadedPlaylist = Podcast37000_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast37000.this.playlist = loadedPlaylist;
                    // Repeat takes the mode the user chose last (REPEAT_MODE), whatever mode was saved with the file.
                    Podcast37000.this.playlist.repeatMode = repeatMode;
                    Podcast37000.this.playlist.shuffleMode = shuffleMode;
                    Podcast37000.this.syncPlaylistWithService(Podcast37000.this.playlist);
                    Podcast37000.this.updateList();
                    // A loaded playlist is saved straight back; an expanded one is not, since the
                    // EXPAND request already asked the manager to save after expanding.
                    Podcast37000.this.savePlaylist();
                    if (playerActiveWithPlaylist) {
                        Podcast37000.this.audioService.setPlaylist(Podcast37000.this.playlist);
                        Podcast37000.this.audioService.playerType = 2;
                    }
                    Podcast37000.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast37000.this.expandPlaylist();
            } else if ("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerActiveWithPlaylist = false;
                if (Podcast37000.this.audioService != null && (Podcast37000.this.audioService.getPlaylist() == null || Podcast37000.this.audioService.getPlaylist().matches(Podcast37000.this.playlist))) {
                    playerActiveWithPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Podcast37000.this.getStoredRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Podcast37000.this.getPlayOrder();
                final Playlist loadedPlaylist = Podcast37000_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast37000.this.playlist = loadedPlaylist;
                    Podcast37000.this.playlist.repeatMode = repeatMode;
                    Podcast37000.this.playlist.shuffleMode = shuffleMode;
                    Podcast37000.this.syncPlaylistWithService(Podcast37000.this.playlist);
                    Podcast37000.this.updateList();
                    if (playerActiveWithPlaylist) {
                        Podcast37000.this.audioService.setPlaylist(Podcast37000.this.playlist);
                        Podcast37000.this.audioService.playerType = 2;
                    }
                    Podcast37000.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops after an expansion even when no playlist was published.
                Podcast37000.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusText = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // Only ERROR_EXPANDING needs handling here, to stop the spinner; valueOf
                        // throws if the status names no PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(statusText)) {
                            case ERROR_EXPANDING: {
                                Podcast37000.this.stopRefreshSpinner();
                                break;
                            }
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the list from cache service broadcasts: status changes redraw rows, a deleted file
     * of this playlist brings a toast, a reload of either cache file restarts the sync, and an
     * error message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast37000.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url != null && url.length() > 0 && Podcast37000.this.playlist != null) {
                    Podcast37000.this.playlist.indexOfUri(url);
                }
            }
            else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url != null && url.length() > 0 && Podcast37000.this.playlist != null && Podcast37000.this.playlist.indexOfUri(url) != -1) {
                    Toast.makeText(Podcast37000.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                // Only the two cache files this screen uses trigger a new sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37000_cache.dat"))) {
                    if (Podcast37000.this.cacheSyncTask != null) {
                        Podcast37000.this.cacheSyncTask.cancel(true);
                    }
                    Podcast37000.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast37000.this.cacheSyncTask != null) {
                        Podcast37000.this.cacheSyncTask.execute(new Void[0]);
                    }
                    final RecyclerView.Adapter adapter2 = Podcast37000.this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37000.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the screen from player broadcasts, ignoring all of them unless the player holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast37000.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast37000.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, and nothing is updated without a
                // seek bar, which is only set between onStart and onStop.
                if (Podcast37000.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
                    Podcast37000.this.seekBar.setProgress(seekPosition);
                    if (Podcast37000.this.timeCurrentView == null) {
                        Podcast37000.this.timeCurrentView = Podcast37000.this.findViewById(R.id.time_current);
                    }
                    if (Podcast37000.this.timeCurrentView != null) {
                        Podcast37000.this.timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            }
            else if (!"com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Only ERROR shows text, in the track_title view through showStatusText; track and
                // now-playing changes are not acted on here.
                if (!"com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
                    final String text = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Podcast37000.this.showStatusText(text);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of this playlist's tracks with the files on storage and, when
     * the player is bound, with what it is playing. It returns whether any record changed, so the
     * list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean anyChanges = false;
            // This runs on a background thread on its own copies of the playlist and cache
            // service, taken once here. It returns false at once when either is missing.
            final Playlist syncPlaylist = Podcast37000.this.playlist;
            final AudioCacheService cacheService = Podcast37000.this.audioCacheService;
            if (syncPlaylist == null || cacheService == null) {
                if (syncPlaylist != null) {
                    final AudioCacheService service = cacheService;
                }
                return anyChanges;
            }
            // Two separate checks: availability decides whether downloaded files can be trusted,
            // mounting decides whether queued downloads are enqueued again.
            final boolean storageAvailable = FileUtils.isExternalStorageAvailable();
            final boolean storageQueryable = FileUtils.isExternalStorageMounted();
            if (Podcast37000.this.audioService != null) {
                // When the player holds another list, playingThisPlaylist is false, which by
                // itself marks every PLAYING or STREAMING record STOPPED and skips the status
                // update at the end of the loop.
                final boolean playingThisPlaylist = syncPlaylist.matches(Podcast37000.this.audioService.getPlaylist());
                final AudioItem playingItem = playingThisPlaylist ? Podcast37000.this.audioService.getCurrentItem() : AudioItem.empty();
                anyChanges = false;
                // The loop checks isCancelled on each step, so a cancel from the main thread ends
                // it after the current item.
                for (int count = syncPlaylist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                    final AudioItem item = syncPlaylist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        final boolean isPlayingItem = item.isSameAs(playingItem);
                        if (cacheService.isTracked(url)) {
                            final CacheItem cacheItem = cacheService.getItem(url);
                            // A pinned entry stays pinned only while storage is available and its
                            // file still exists under getFilePath. Otherwise it is unpinned. An
                            // unpinned DOWNLOADED entry is pinned if its file exists, or reset to
                            // NONE if not. Either way, that counts as a change.
                            if (cacheItem.downloaded) {
                                if (!storageAvailable || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    cacheService.setFlag(url, false);
                                    anyChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    cacheService.setFlag(url, true);
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // A record still QUEUED is enqueued again, but only for remote,
                            // non-live tracks and only with storage mounted.
                            if (storageQueryable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLiveStream()) {
                                    cacheService.enqueueDownload(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                        // The track the player is on gets STREAMING, PLAYING or PAUSED from the
                        // player; a stopped player leaves its record as it is.
                        if (playingThisPlaylist && isPlayingItem) {
                            if (Podcast37000.this.audioService.isPlaying()) {
                                if (Podcast37000.this.audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    anyChanges = true;
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                }
                            }
                            else if (Podcast37000.this.audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                }
            }
            else {
                anyChanges = false;
                // Without the player only the file checks run. Example: a pinned record whose file
                // is gone is unpinned and counts as a change, while one whose file exists is
                // skipped by continue.
                for (int count2 = syncPlaylist.size(), j = 0; j < count2 && !this.isCancelled(); ++j) {
                    final AudioItem item2 = syncPlaylist.getItem(j);
                    if (item2 != null) {
                        final String url = item2.uri;
                        if (cacheService.isTracked(url)) {
                            final CacheItem cachedItem = cacheService.getItem(url);
                            if (cachedItem.downloaded) {
                                if (storageAvailable && cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(cacheService.getFilePath(cachedItem.fileName)).exists()) {
                                    continue;
                                }
                                cacheService.setFlag(url, false);
                            }
                            else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(cacheService.getFilePath(cachedItem.fileName)).exists()) {
                                    cacheService.setFlag(url, true);
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanges = true;
                        }
                    }
                }
            }
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the sync finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(final Boolean changes) {
            if (!this.isCancelled() && Boolean.TRUE.equals(changes) && Podcast37000.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast37000.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
