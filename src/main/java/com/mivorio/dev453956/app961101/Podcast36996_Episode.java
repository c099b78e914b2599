/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. In onStart the activity binds to an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop unbinds
 * and unregisters them again. Until a service's onServiceConnected runs, its field is null, and
 * the code checks for that before each use. Commands go out either as direct calls on a bound
 * service or as start-service intents, and the services report back through broadcasts that update
 * the seek bar, play/pause buttons, status text and menus, but only for the track shown.
 * trackIndex selects the shown item in playlist, and most cache lookups are keyed by that item's
 * uri through getCurrentUri.
 */
package com.mivorio.dev453956.app961101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The playlist comes from Podcast36996_PlaylistManager and the shown index from the TRACK_INDEX
 * intent extra or the saved "Track" value. Player type 2 is sent with every play request and is
 * expected in service broadcasts before this screen reacts to them.
 */
public class Podcast36996_Episode extends MivorioActivity {

    // enables the download and delete features
    private static boolean downloadEnabled = true;

    /**
     * One helper instance is shared by every instance of this activity because the field is
     * static.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Up navigation counts as reachable only when the shared helper reports the "material" key
        // reachable from this activity.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent activities are read from a string-array resource, not
        // hard-coded here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // flag to show the Share action in the toolbar
    private boolean showShareAction = true;

    // default play mode of this activity
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * The playlist shown by this screen. When the bound service already holds a matching playlist,
     * the service's instance replaces this one, so both sides read the same current index and
     * state.
     */
    private Playlist playlist;

    // ID of this activity
    int titleIndex = -1;

    // index of the current track
    private int trackIndex = -1;

    // audio service reference
    private AudioService audioService;

    /**
     * Null until cacheConnection connects and again after onStop. Every cache-related menu, status
     * and progress feature falls back to hidden or default values while it is null.
     */
    private AudioCacheService cacheService;

    // service connection state
    private boolean audioBound;
    /**
     * Set when bindService is called and cleared only in onStop. Together with audioBound it stops
     * onStart from binding twice while a connection is still pending.
     */
    private boolean audioBinding;
    private boolean cacheBound;
    private boolean cacheBinding;

    // receiver for audio service intents
    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background colour taken from the toolbar swatch; it is applied to the controls and the
     * episode header.
     */
    private int toolbarColor;

    // Controls
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The buttons container gets its click listener swapped between play and pause by
     * updateControls, so a tap anywhere on it does what the visible button shows.
     */
    private View buttonsView;

    private ProgressBar downloadProgress;

    private TextView statusTextView;

    // menu items
    private MenuItem gotoCurrentItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Adds the entry only when the menu has no item with this id yet, so building the menu through
     * several branches never creates duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * True only when the service is bound, its playlist matches ours and it is on the shown index.
     * Because it is false whenever audioService is null, callers dereference audioService right
     * after a true result.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * Like isCurrentTrackActive but without the track check, so it is true while the service holds
     * this playlist on any track.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up lazily and keeps it in the field until onStop clears it. Callers test
     * this result for null and then use the field seekBar directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Shows exactly one of the play and pause buttons and routes clicks on the buttons container
     * to the matching listener. Views are looked up once and cached, and any missing view is
     * simply skipped.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Renders the item at index and then syncs the seek bar, status and menus. If there is no
     * playlist or no item at index, nothing changes, not even trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem itemToShow = playlist.getItem(index);
            if (itemToShow != null) {
                // Assigned before anything else because getCurrentUri, restoreProgress and the
                // menu helpers called below all read trackIndex.
                trackIndex = index;

                String title = itemToShow.title;
                String desc = itemToShow.description;

                String formattedDate = "";
                // A parseable date becomes a span relative to now with minute resolution and
                // abbreviated month and units. A date the parser rejects is shown as the raw
                // string, and an empty one leaves the date row hidden.
                if (itemToShow.date != null && itemToShow.date.length() > 0) {
                    Date d = DateParser.parse(itemToShow.date);
                    Date now = new Date();
                    if (d != null) {
                        CharSequence s = DateUtils.getRelativeTimeSpanString(
                                d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        formattedDate = s.toString();
                    } else {
                        formattedDate = itemToShow.date;
                    }
                }

                String artist = "";

                TextView text = findViewById(R.id.title_text);
                if (text != null)
                    text.setText(title);

                text = findViewById(R.id.track_text);
                String trackInfo;
                if (trackIndex != -1 && playlist != null) {
                    // Counting is shown from 1, so index 0 in a five-item playlist gives the
                    // string arguments 1 and 5.
                    trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (text != null) {
                        text.setText(trackInfo);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else if (text != null) {
                    text.setVisibility(View.GONE);
                }

                text = findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (text != null) {
                        text.setText(formattedDate);
                        text.setVisibility(View.VISIBLE);
                    }
                } else if (text != null) {
                    text.setVisibility(View.GONE);
                }

                text = findViewById(R.id.description_text);
                if (text != null) {
                    // A null description is replaced by the no_description string, so the text
                    // view never shows an empty body for a missing field.
                    text.setText(desc != null ?
                            desc : getString(R.string.no_description));
                }

                TextView artistLabel = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Shows the cached state first; the playback branch further down may overwrite the
                // status text for a playing, paused, stopped or preparing service.
                updateCacheStatus(itemToShow.uri);

                // only a track that is currently downloading keeps
                // its download progress showing
                String fromUri = itemToShow.uri;
                // Without a cache service the state counts as NONE, which also hides the download
                // progress.
                CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // restore play position, if known, for this track
                restoreProgress(itemToShow.uri);

                // Item durations are in seconds while seek bar progress is in milliseconds, so a
                // 1800-second episode sets the maximum to 1800000. A zero or negative duration
                // leaves the previous maximum and total time in place.
                if (itemToShow.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(itemToShow.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(itemToShow.duration * 1000);
                    }
                }

                // Both menu refreshes run after trackIndex is set, because they decide visibility
                // from the shown track.
                refreshGotoItem();

                refreshMenuState();

                // if service hasn't started yet, you won't be able to
                // retrieve the player state; onServiceConnected will
                // sync player state after this
                if (audioService != null) {
                    // These branches read the service's overall playback state, whichever track it
                    // is on.
                    updateControls(audioService.isPlaying());

                    // show the appropriate status
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        // updateSeekBar also starts the one-second progressUpdater loop while the
                        // service plays.
                        updateSeekBar();
                        stopBlink();
                        String uri = getCurrentUri();
                        cacheState =
                                resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                        showCacheState(cacheState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stopped service puts the bar back to zero and shows the cache state,
                        // or STOPPED when the cache has none, which showCacheState renders as
                        // empty text.
                        resetProgress();
                        stopBlink();
                        String uri = getCurrentUri();
                        cacheState =
                                resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                        showCacheState(cacheState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for a remote item that is not in the cache;
                        // local, asset and cached items show nothing while preparing.
                        stopBlink();

                        // if this item is streaming and not downloaded,
                        // indicate this is a long operation
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null &&
                                    item.isRemote()) {
                                    if (cacheService == null ||
                                            !cacheService.isCached(item.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (").append(AppTitles.getTitle(this, titleIndex)).append(")");
            }
        }
    }

    /**
     * Re-finds the seek bar each time, because onStop clears the field. The bar takes the
     * service's live position when the service is prepared on this track, and otherwise the
     * position stored in the cache for the shown item.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingPlaylist = playlist != null &&
                    playlist.matches(audioService.getPlaylist());
            boolean currentPlaylist = playingPlaylist &&
                    audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && currentPlaylist) {
                // The service's duration is used as the maximum here, replacing the value
                // showTrack derived from the item's metadata.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Polling starts only while playing; a paused service gets a single update
                    // here and no loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // For a track the service is not on, the saved position is shown, and the maximum
                // is widened so a position past it is not clamped. For example, a default maximum
                // of 100 and a saved 42000 give a maximum of 42000.
                AudioItem item = (playlist != null) ?
                        playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), pos));
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item the bar goes to zero but the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call and reacts only to user drags. A drag moves
            // the service only when it is on this track, but the time text and the stored cache
            // position change in any case, so the next play starts from there through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser) {
                            if (fromUser && audioService != null) {
                                boolean playingPlaylist = playlist != null &&
                                        playlist.matches(audioService.getPlaylist());
                                boolean currentPlaylist = playingPlaylist &&
                                        audioService.trackIndex == trackIndex;
                                if (currentPlaylist) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.formatMillis(progress));

                                if (cacheService != null) {
                                    // save play position for this track
                                    cacheService.setProgress(getCurrentUri(), progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );

            // audioService was checked non-null above. Pause is shown only when the service is
            // playing this very track.
            updateControls(audioService.isPlaying() &&
                    currentPlaylist);
        }
    }

    /**
     * The parameter shadows the field of the same name, so the STREAM test below uses the caller's
     * mode. Nothing happens unless trackIndex is a valid index into the playlist.
     */
    private void playTrack(PlayerMode playerType) {
        if (playlist != null &&
                playlist.isValidIndex(trackIndex)) {

            // The service is pointed at this playlist and marked active before any intent is sent,
            // so the PLAY intent's track index refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and assets play directly with no cache checks; the seek bar position
                // becomes the start point.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // notify service of track change
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                    // restore any previous progress
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
                    // save the starting position in the cache
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekTo);
                    }
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    // Every remote path below uses the cache service, so without it the user gets
                    // a long toast and playback is not attempted.
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A downloaded copy is played in preference to the network, whatever the mode.
                    if (cacheService.isCached(audioItem.uri)) {
                        // play from the downloaded version
                        Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE",
                                2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
                        // save the starting position in the cache
                        cacheService.setProgress(audioItem.uri, seekTo);
                        // The status reads STREAMING when the service is already on this file and
                        // streaming, and PLAYING otherwise.
                        showCacheState(audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming() ?
                                CacheItem.CacheState.STREAMING :
                                CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (playerType == PlayerMode.STREAM) {
                        // always stream
                        Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE",
                                2);
                        // restore any previous progress
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
                        // save the starting position in the cache
                        cacheService.setProgress(audioItem.uri, seekTo);
                        showCacheState(audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocal() ?
                                CacheItem.CacheState.PLAYING :
                                CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                    } else if (isDownloadable(audioItem.uri)) {
                        // need to download the file

                        String fromUri = audioItem.uri;
                        if (fromUri != null && fromUri.length() > 0) {
                            if (FileUtils.isExternalStorageMounted()) {
                                // The current seek position is stored before enqueueing, so it is
                                // in the cache when the download's autoplay starts the track.
                                cacheService.setProgress(audioItem.uri, getSeekPosition());

                                // Autoplay needs the play PendingIntent: the cache starts the track through it.
                                if (!cacheService.enqueueDownload(fromUri, false, true, Podcast36996.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
                                        // A false return from enqueueDownload is reported with a
                                        // long toast.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Downloads need mounted external storage; without it only a toast
                                // is shown.
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this very track. The cache entry is marked PAUSED before
     * the PAUSE intent goes out, so the stored status does not wait for the service's broadcast.
     */
    private void pauseTrack() {
        boolean currentPlaylist =
                (audioService != null &&
                        playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex));
        if (audioService != null && playlist != null && currentPlaylist) {
            // mark the track as paused in the cache
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            // Sent through startService only; the activity is already bound whenever audioService
            // is set, so no rebind is needed.
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity inflates for this screen.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Returns the cache's state for the uri, but NONE, including the case with no cache service,
     * is replaced by notFoundDefault. For example, an uncached uri with PLAYING as default yields
     * PLAYING, while a DOWNLOADED entry yields DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String fromUri,
                                                   CacheItem.CacheState notFoundDefault) {
        CacheItem.CacheState cacheState = (cacheService != null) ?
                cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = notFoundDefault;
        }

        return cacheState;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers, and onStop unregisters, the receivers through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36996_activity_title);

        // inflate the right audio layout
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub at runtime; NO_ID lets the inflated root
        // keep its own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                // hide the control portion, if it failed loading
                stub.setVisibility(View.GONE);
            }

        }

        // The play button, pause button and buttons container are all registered for a context
        // menu, so a long press opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.
                    setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The title index is looked up once by this activity's class name string.
        if (titleIndex == -1) {
            titleIndex = AppTitles.getActivityIndex(this, "com.mivorio.dev453956.app961101.Podcast36996");
        }

        // A recreated activity takes back its shown track; showTrack runs only when the playlist
        // is already set, otherwise onStart shows it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no track yet, the index comes from the launching intent and the
        // playlist is refreshed from the manager before showing.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36996_PlaylistManager.getPlaylist();
                showTrack(index);
            }
        }

        // Loads a banner ad into the content ad layout once the view is ready.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to derive the tint from the theme's toolbar background.
        applyColors(-1);
    }

    /**
     * Field initializers run when the instance is constructed, before onCreate, so this listener
     * exists when onCreate and updateControls attach it.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the field, which onStart sets from the user's default play mode.
            PlayerMode mode = playerType;
            playTrack(mode);

            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pauseTrack();
        }
    }

    /**
     * Current phase of the blink; each tick shows or hides the time text and then flips it.
     */
    private boolean blinkOn;
    /**
     * Used by the DELETED branch of the cache receiver to restore the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks the current-time text while paused. The tick does nothing until currentTimeView has
     * been looked up, so the phase only advances once that view exists.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Default tint for the controls, replaced by applyColors from the theme or the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;

    /**
     * A color of -1 means the tint is read from the theme's toolbar background, when the theme
     * defines that attribute; any other value is used as is. SRC_IN recolours the play and pause
     * icons entirely in the tint, and the time, status, track and date texts get the same colour.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themedToolbarAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themedToolbarAttrId != 0) {
                tintColor =
                        ThemeUtils.readColor(ThemeUtils.getBackgroundColor(this, themedToolbarAttrId));
            }
        } else {
            tintColor = color;
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }
        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * startService keeps playback alive apart from this activity. If not yet bound, the bind is
     * requested and onServiceConnected syncs the seek bar; if already bound, the bar is synced
     * right away.
     */
    private void startAudioService(Intent intent) {
        // start the service, if it isn't started
        startService(intent);

        // if service isn't bound, bind to it, possibly causing
        // it to be created
        if (!audioBound) {
            audioBinding = true;
            // updates will be synced, if necessary, in onServiceConnected
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Keeps audioService in step with the binding and syncs the playlist between this screen and
     * the service once connected.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. If its reference yields null the method returns
            // early, and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioBound = true;

            // The seek bar is synced before the playlists are reconciled below.
            updateSeekBar();

            if (playlist != null) {
                // if audio service is initialized, but not with
                // this playlist, reset it
                Playlist playlistToSync = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced with ours.
                if (playlistToSync == null ||
                        playlistToSync.size() == 0) {
                    // service is not initialized
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // else if playlist equals what we have, then sync
                // playlist with audio service
                else if (playlist.matches(playlistToSync)) {
                    // A matching playlist is adopted from the service, so this screen reads the
                    // service's current index and state.
                    playlist = playlistToSync;
                } else if (playlistToSync.state != AudioService.PlaybackState.Preparing &&
                        playlistToSync.state != AudioService.PlaybackState.Playing &&
                        playlistToSync.state != AudioService.PlaybackState.Paused) {
                    // reset audio service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // otherwise, playing something else, so leave it
                // alone
                supportInvalidateOptionsMenu();

                // if the current track of this list is paused, blink
                // the current time
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // if the service is playing this activity's playlist,
                // display it
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean audioStarted =
                        currentPlaylist != null && currentPlaylist.size() > 0;
                if (audioStarted && audioService.getPlayerType() == 2) {
                    String myName = Podcast36996_Episode.this.getClass().getName();
                    if (myName.equals(currentPlaylist.activityClassName) ||
                            myName.contains(currentPlaylist.activityName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the binding flag and the reference are cleared here; audioBinding stays set, so
        // onStart does not bind again until onStop has run.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Runs on the seek bar's handler once a second. It moves the bar only when the service is on
     * the shown track, and it reposts itself only while the service is playing, so the loop ends
     * after the first tick following a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            boolean playerCurrent = false;
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                boolean playingPlaylist = playlist != null &&
                        playlist.matches(audioService.getPlaylist());
                boolean currentPlaylist = playingPlaylist &&
                        audioService.trackIndex == trackIndex;
                playerCurrent = currentPlaylist;
                if (playerCurrent) {
                    // A position of 0 or less shows as zero; for example, 61500 moves the bar to
                    // 61500 and formats that many milliseconds.
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reacts to playback broadcasts from the audio service for as long as the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
                AudioItem currentItem =
                        intent.getParcelableExtra(
                                "com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");

                // Any mismatch means the service is not on the shown item: a player type other
                // than 2, no playlist, no item in the broadcast, a current index that differs from
                // trackIndex, or a different item. For example, viewing track 2 while track 4
                // plays resets the bar, shows play and stops blinking.
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // if this track isn't playing, or this playlist isn't playing
                    // hide controls
                    Podcast36996_Episode.this.resetProgress();
                    Podcast36996_Episode.this.updateControls(false);
                    Podcast36996_Episode.this.stopBlink();
                }
                else {
                    // update controls for this playlist state
                    updateControls(AudioService.PlaybackState.valueOf(
                            playbackState) == AudioService.PlaybackState.Playing);

                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(playbackState);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheState cacheState = resolveCacheState(uri,
                                CacheItem.CacheState.PLAYING);
                        showCacheState(cacheState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheState cacheState = resolveCacheState(uri,
                                CacheItem.CacheState.STOPPED);
                        showCacheState(cacheState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        // if this item is streaming and not downloaded,
                        // indicate this is a long operation
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null &&
                                    item.isRemote()) {
                                if (cacheService == null ||
                                        !cacheService.isCached(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(
                            playbackState) == AudioService.PlaybackState.Playing) {
                        // The go-to-current item is refreshed only when playback starts.
                        refreshGotoItem();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only for the shown file and are also stored in the
                // cache as that file's resume point.
                String uri =
                        intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");

                // update the progress bar only if this is the current file
                if (isCurrentFile(uri)) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not used on this activity
            }
            else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", -1);
                // A repeat of the shown index is ignored, to avoid redrawing the same track. Only
                // changes on this playlist and player type are shown.
                if (newTrackIndex != trackIndex &&
                        isPlayingPlaylist() &&
                        audioService.getPlayerType() == 2) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast changes the status only while the service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Null or empty values never match, so when getCurrentUri returns "" no broadcast can be taken
     * for the shown file.
     */
    private boolean isCurrentFile(String fileToCheck) {
        return fileToCheck != null &&
                fileToCheck.length() > 0 &&
                fileToCheck.equals(getCurrentUri());
    }

    /**
     * The cache save is requested before the teardown below nulls cacheService.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        // The blink restarts on the next start when the service reports a paused track.
        stopBlink();

        // The binding is released even if the connection never completed, because bindService
        // already registered it.
        if (audioBound || audioBinding) {
            // disconnect from the service
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        // Only a completed cache binding is released here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Each receiver is set to null after unregistering so onStart registers a fresh one.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next onStart and showTrack look them up again.
        statusTextView = null;

        seekBar = null;
    }

    /**
     * Once connected, loads the caches this screen uses and shows the cached state and saved
     * position for the shown track.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Marked bound even when the reference is null; the block below then does nothing.
            cacheBound = true;

            if (cacheService != null) {
                // The shared audio cache file is preloaded and this podcast's file made active;
                // the LOADED receiver listens for these same two names.
                cacheService.preloadFile("audio_cache.dat");
                cacheService.setActiveFile("Podcast36996_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // unless this track is the one the audio service
                        // is on, restore its stored play position
                        if (audioService == null ||
                                !(playlist.matches(audioService.getPlaylist()) &&
                                        (audioService.trackIndex == trackIndex))) {
                            restoreProgress(item.uri);
                        }
                    }
                    refreshMenuState();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * The go-to-current item is visible when the service holds this playlist and its current index
     * differs from the shown track. For example, with the service on index 3 and index 1 shown it
     * is visible; showing index 3 hides it.
     */
    private void refreshGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible =
                    (audioService != null &&
                            trackIndex != -1 &&
                            isPlayingPlaylist() &&
                            !(playlist != null &&
                                    playlist.getCurrentIndex() == trackIndex));
            if (visible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);

                // The menu is invalidated only on an actual change, to avoid needless redraws.
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);
            Playlist listFromIntent = Podcast36996_PlaylistManager.getPlaylist();

            if (listFromIntent != null) {
                playlist = listFromIntent;
            }

            // An index of -1 leaves the shown track as it is, though the playlist may still have
            // been replaced above.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Builds the long-press menu from the cache and playback state. Without a cache service or a
     * playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null &&
                playlist != null) {
            AudioItem trackToDownload = playlist.getItem(trackIndex);
            // Remote tracks not in the cache get download, cancel and stream options; other tracks
            // fall through to the play-control branches.
            if (trackToDownload != null &&
                    trackToDownload.isRemote() &&
                    !cacheService.isCached(getCurrentUri())) {

                // Download actions need both the static switch and a cache state that allows a new
                // download.
                if (downloadEnabled &&
                        isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, MENU_ACTION_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ACTION_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, MENU_ACTION_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                CacheItem.CacheState cacheState =
                        (cacheService != null) ?
                                cacheService.getStatus(uri) :
                                CacheItem.CacheState.NONE;
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded, playing or paused; for example NONE or ERROR still offers it.
                boolean canStream =
                        cacheService != null &&
                        !(cacheState == CacheItem.CacheState.STREAMING ||
                                cacheState == CacheItem.CacheState.DOWNLOADING ||
                                cacheState == CacheItem.CacheState.DOWNLOADED ||
                                cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.PAUSED);
                if (canStream) {
                    addMenuItem(menu, MENU_ACTION_PLAY_STREAM, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackActive is tested first, so audioService is non-null when isPlaying
                // is called.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ACTION_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() ||
                         audioService.isPaused())) {
                    addMenuItem(menu, MENU_ACTION_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // service hasn't started; can't get the play status, if any
                if (!isCurrentTrackActive() ||
                        !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ACTION_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play appears unless this track is playing, Pause only while it plays, and Stop
                // while it plays or is paused.
                if (!isCurrentTrackActive() ||
                        !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ACTION_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ACTION_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItem(menu, MENU_ACTION_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind needs a seek bar already looked up and past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_ACTION_REWIND, R.string.audio_context_menu_rewind);
            }

            // The cache service was checked non-null at the top of this block.
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, MENU_ACTION_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Each handled id returns true so the platform stops dispatching; other ids go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_ACTION_PLAY:
                // Plain Play uses the mode from preferences, while the stream entry forces STREAM.
                playTrack(playerType);

                getActivityTitleForAnalytics();
                return true;
            case MENU_ACTION_PLAY_STREAM:
                playTrack(PlayerMode.STREAM);

                getActivityTitleForAnalytics();
                return true;
            case MENU_ACTION_REWIND:
                // The service is rewound when it holds this playlist. The stored progress is
                // cleared for the playlist's current item, and the bar resets only when that item
                // is the shown track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem trackToRewind = playlist.getCurrentItem();
                        if (trackToRewind != null) {
                            cacheService.setProgress(trackToRewind.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_ACTION_PAUSE:
                if (isCurrentTrackActive()) {
                    pauseTrack();
                }
                return true;
            case MENU_ACTION_STOP:
                // Stop is sent only when the service holds this playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem itemToDownload =
                            playlist.getItem(trackIndex);
                    if (itemToDownload != null) {
                        // Each pending intent gets a new request code from RequestCodes, and the
                        // autoplay intent reopens this playlist at the shown track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent =
                                Podcast36996.buildPlayPendingIntent(this,
                                        playlist,
                                        trackIndex,
                                        itemToDownload.title,
                                        requestCode);
                        // A bound cache gets the request directly; otherwise the service is
                        // started with a DOWNLOAD intent carrying the uri, autoplay true and the
                        // pending intent.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentUri(), false,
                                    true, playIntent);
                        } else {
                            // wake the service for background processing
                            Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_ACTION_DOWNLOAD:
                if (cacheService != null) {
                    // Same as download and play, but with autoplay false and no pending intent.
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    // wake the service for background processing
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_ACTION_CANCEL_DOWNLOAD:
                // Cancelling has no intent fallback and does nothing without a bound cache.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case MENU_ACTION_DELETE:
                // Deleting falls back to a DELETE intent when the cache service is not bound.
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentUri());
                } else {
                    // wake the service for background processing
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items are kept in fields so refreshMenuState and onPrepareOptionsMenu can
        // toggle them later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu,
                menu);

        gotoCurrentItem =
                menu.findItem(R.id.goto_current_track);

        downloadItem =
                menu.findItem(R.id.download);
        cancelDownloadItem =
                menu.findItem(R.id.cancel_download);
        deleteItem =
                menu.findItem(R.id.delete);

        // When the flag is set, Share is always shown as a toolbar action with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ids for the context menu entries added through addMenuItem and dispatched in
     * onContextItemSelected.
     */
    static final private int MENU_ACTION_DOWNLOAD_AND_PLAY = 11;
    static final private int MENU_ACTION_DOWNLOAD = 12;
    static final private int MENU_ACTION_CANCEL_DOWNLOAD = 13;
    static final private int MENU_ACTION_PLAY_STREAM = 14;
    static final private int MENU_ACTION_PLAY = 15;
    static final private int MENU_ACTION_PAUSE = 16;
    static final private int MENU_ACTION_STOP = 17;
    static final private int MENU_ACTION_REWIND = 18;
    static final private int MENU_ACTION_DELETE = 19;

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its own label.
     */
    private void showCacheState(CacheItem.CacheState state) {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Sets free text on the status line, such as buffering, download progress or errors.
     */
    private void setStatusText(final String s) {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(s);
        }
    }

    /**
     * Does nothing without a cache service, so the status line keeps its last text.
     */
    private void updateCacheStatus(String fromUri) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState =
                    cacheService.getStatus(fromUri);
            showCacheState(cacheState);
        }
    }

    /**
     * Starts blinking the current-time text; stopBlink ends it.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; cache calls then receive ""
     * and isCurrentFile never matches.
     */
    private String getCurrentUri() {
        String uri = "";

        if (playlist != null) {
            AudioItem item =
                    playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }

        return uri;
    }

    /**
     * Only a positive saved position is applied; the maximum is raised if needed so the progress
     * is not clamped. A zero position leaves the bar as it was.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(uri);
            if (pos > 0 &&
                    getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), pos));
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
        }
    }

    /**
     * The download bar is looked up lazily and hidden; it is shown again only by
     * updateDownloadProgress.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                    (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the total-time text; the view is looked up once and then reused.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Forcing VISIBLE is needed because the timer may stop during a hidden phase. Nothing happens
     * until the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null &&
                currentTimeView != null) {
            blinkTimer.stop();
            // ensure the "current time" display is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at zero when it can be found, and resets the time text in any case.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        // set the "current time"
        setCurrentTime("0:00");
    }

    /**
     * False without a cache service. Otherwise only queued, downloading, downloaded or playing
     * states block a new download, so NONE, STREAMING, PAUSED or ERROR allow one.
     */
    private boolean isDownloadable(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
        return !(cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING ||
                cacheState == CacheItem.CacheState.DOWNLOADED ||
                cacheState == CacheItem.CacheState.PLAYING);
    }

    /**
     * False without a cache service; true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state =
                cacheService.getStatus(uri);
        return (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Writes the current-time text; this is the same view the blink timer shows and hides.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Handles cache broadcasts, most of them only when the FROM_URI or FILE extra equals the shown
     * track's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(
                    action)) {
                // only refresh the menu for the caches this activity uses
                String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                // The menu is refreshed only when one of the two cache files used here has loaded.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast36996_cache.dat"))) {
                    refreshMenuState();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING".equals(
                    action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download starting for the shown track only refreshes the menu; progress
                    // text comes from FileDownloaderReceiver.
                    if (fromUri.equals(getCurrentUri())) {
                        refreshMenuState();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // DOWNLOADED and ALREADY_IN_CACHE are handled alike for the shown track:
                        // hide progress, refresh the menu, and store the DOWNLOADED state together
                        // with the service's position if it is on this track.
                        hideDownloadProgress();

                        refreshMenuState();

                        showCacheState(
                                CacheItem.CacheState.DOWNLOADED);

                        // Stores DOWNLOADED, together with the service's position when it is on
                        // this track.
                        saveProgress(fromUri,
                                CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusText(context.getString(R.string.status_deleted));

                        // The deleted notice stays for 4500 ms, after which the status is rebuilt
                        // from the service's play state or from the cache.
                        if (handler != null) {
                            // set the status back after 4.5 seconds
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // set the status according to
                                            // the state of the current item
                                            if (audioService != null) {
                                                // The service's playing or paused state is preferred
                                                // here whichever track it is on; only an idle
                                                // service defers to the cache status.
                                                if (audioService.isPlaying()) {
                                                    showCacheState(
                                                            CacheItem.CacheState.PLAYING);
                                                } else if (audioService.isPaused()) {
                                                    showCacheState(
                                                            CacheItem.CacheState.PAUSED);
                                                } else if (cacheService != null) {
                                                    showCacheState(cacheService.getStatus(
                                                            getCurrentUri()));
                                                }
                                            } else if (cacheService != null) {
                                                // audio service hasn't
                                                // started
                                                showCacheState(
                                                        cacheService.getStatus(
                                                                getCurrentUri()));
                                            }

                                            // Runs after the delay, so the menu reflects the
                                            // deletion once the notice is gone.
                                            refreshMenuState();
                                        }
                                    },
                                    4500);
                        }

                        // show toast to confirm the delete action
                        Toast.makeText(Podcast36996_Episode.this, context.
                                getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A cancelled download shows CANCELLED and refreshes the menu for the
                        // shown track.
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        refreshMenuState();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage =
                                intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown inside the error_message string;
                        // otherwise the generic ERROR label is shown.
                        if (errorMessage != null &&
                                errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        refreshMenuState();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must name a CacheState constant exactly, or valueOf
                            // throws.
                            CacheItem.CacheState cacheState =
                                    CacheItem.CacheState.valueOf(status);
                            showCacheState(cacheState);
                            refreshMenuState();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the given state for the uri. The service's position is saved with it only when the
     * service is on the shown track.
     */
    private void saveProgress(String fromUri,
                              CacheItem.CacheState downloaded) {
        if (fromUri != null &&
                cacheService != null &&
                playlist != null) {
            int pos = -1;
            if (isCurrentTrackActive()) {
                pos = audioService.getPosition();
            }
            // pos keeps -1 when the service is not on this track; then only the state is stored.
            if (pos != -1) {
                cacheService.setProgressAndStatus(fromUri, pos, downloaded);
            }
            else {
                cacheService.setStatus(fromUri, downloaded);
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the options menu only if
     * any of them changed. Without a cache service or playlist all three are hidden.
     */
    private void refreshMenuState() {
        boolean shouldRefreshMenu = false;

        if (cacheService != null &&
                playlist != null) {
            String uri = getCurrentUri();

            AudioItem trackToDownload =
                    playlist.getItem(trackIndex);
            // Downloadable means a remote item not yet in the cache.
            boolean downloadable =
                    (trackToDownload != null &&
                            trackToDownload.isRemote() &&
                        !cacheService.isCached(uri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible =
                        (downloadable &&
                                isDownloadable(uri));
                if (visible != shouldBeVisible) {
                    shouldRefreshMenu = true;

                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here Cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean shouldBeVisible =
                        (downloadable &&
                                (cacheService != null &&
                                        cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
                if (visible != shouldBeVisible) {
                    shouldRefreshMenu = true;

                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete shows only for a remote item already in the cache.
                boolean shouldBeVisible =
                        (trackToDownload != null && trackToDownload.isRemote() &&
                                cacheService.isCached(
                                        getCurrentUri()));
                if (visible != shouldBeVisible) {
                    shouldRefreshMenu = true;

                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    shouldRefreshMenu = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    shouldRefreshMenu = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    shouldRefreshMenu = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        // One invalidation covers all three items.
        if (shouldRefreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            // Shows the playlist's current track; -1 means none, and the user gets a toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack =
                            playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Same rewind as the context menu, including clearing the stored progress of the
                // playlist's current item.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem trackToRewind = playlist.getCurrentItem();
                        if (trackToRewind != null) {
                            cacheService.setProgress(trackToRewind.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(startIntent);
                }
                return true;
            case R.id.download:
                // Download without autoplay, with an intent fallback when the cache service is
                // unbound.
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    // wake the service for background processing
                    Intent startIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentUri());
                    startIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs a bound cache service.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentUri());
                } else {
                    // wake the service for background processing
                    Intent startIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentUri());
                    startService(startIntent);
                }
                return true;
            case R.id.share:
                // The share text starts as the activity title and becomes the item's title plus an
                // optional details part and its uri. For example, artist A, album B and a
                // parseable date give "title (A, B, date) uri"; a date alone gives "title (date)
                // uri".
                String nowPlaying = "";

                String podcastDisplayName = getTitle().toString();

                if (playlist != null) {
                    AudioItem playingTrack =
                            playlist.getItem(trackIndex);
                    if (playingTrack != null) {
                        nowPlaying = playingTrack.title;

                        boolean hasArtist = (playingTrack.artist != null && playingTrack.artist.length() > 0);
                        boolean hasAlbum = (playingTrack.album != null && playingTrack.album.length() > 0);
                        boolean hasDate = (playingTrack.date != null && playingTrack.date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            nowPlaying += " (";
                            if (hasArtist) {
                                nowPlaying += playingTrack.artist;

                                if (hasAlbum) {
                                    nowPlaying += ", " + playingTrack.album;
                                }

                                if (hasDate) {
                                    // An unparseable date is dropped from the details, but the
                                    // parentheses remain.
                                    Date d = DateParser.parse(playingTrack.date);
                                    if (d != null) {
                                        CharSequence s = DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        nowPlaying += ", " + s;
                                    }
                                }
                            } else if (hasAlbum) {
                                nowPlaying += playingTrack.album;

                                if (hasDate) {
                                    Date d = DateParser.parse(playingTrack.date);
                                    if (d != null) {
                                        CharSequence s = DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        nowPlaying += ", " + s;
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(playingTrack.date);
                                if (d != null) {
                                    CharSequence s = DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                    nowPlaying += s;
                                }
                            }

                            nowPlaying += ")";
                        }

                        // add the link to this track
                        nowPlaying += " ";
                        nowPlaying += playingTrack.uri;
                        podcastDisplayName = nowPlaying;
                    }
                }

                String link = podcastDisplayName;
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as plain text through
                // ACTION_SEND.
                String shareMessage = getString(R.string.listening_to, link);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                return true;
            case R.id.preferences:
                // Opens the podcast preferences, where the default play mode is set.
                intent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate to restore the shown track.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current is shown when the service holds this playlist and its current index is
        // valid and differs from the shown track.
        if (gotoCurrentItem != null) {
            if (playlist != null &&
                    audioService != null) {
                boolean playlistActive =
                        playlist.matches(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                boolean canSeek =
                        playlistActive &&
                                (currentTrackIndex != -1) &&
                                (currentTrackIndex != trackIndex);
                gotoCurrentItem.setVisible(canSeek);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download actions depend on the static switch, a bound cache and a playlist; otherwise
        // all three are hidden.
        if (downloadEnabled &&
                cacheService != null &&
                playlist != null) {
            String uri = getCurrentUri();

            AudioItem trackToDownload =
                    playlist.getItem(trackIndex);
            boolean downloadable =
                    (trackToDownload != null &&
                            trackToDownload.isRemote() &&
                            !cacheService.isCached(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel covers both QUEUED and DOWNLOADING here.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                // Delete is for a downloaded remote track ("downloadable" excludes cached ones).
                deleteItem.setVisible(trackToDownload != null && trackToDownload.isRemote() &&
                                cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The order matters: playlist and track are shown first, then the play mode is read, the
        // services are bound, the receivers are registered, and the seek bar is synced last.
        super.onStart();

        if (playlist == null) {
            // get the playlist
            playlist = Podcast36996_PlaylistManager.getPlaylist();
        }

        // A track already shown, including one restored from saved state, is re-rendered;
        // otherwise the intent's TRACK_INDEX picks one, and -1 shows nothing.
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            }
            // otherwise, get the track index from the intent
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start so a preference changed elsewhere applies to the next play.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind so we can see audio service state
        if (!audioBound && !audioBinding) {
            // Binding with BIND_AUTO_CREATE creates the audio service if needed; audioBinding
            // prevents a second bind before the connection arrives.
            audioBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            startIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);

            // auto_create, so that the service starts if it isn't already
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running for background
            // work after unbinding; BIND_IMPORTANT raises its importance while bound.
            cacheBinding = true;

            // start the service for background processing
            Intent startIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(startIntent);

            bindService(startIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // reload the caches when re-entering the activity
            cacheService.preloadFile("audio_cache.dat");
            cacheService.setActiveFile("Podcast36996_cache.dat");
        }

        // Each receiver is created and registered only if onStop cleared it, so one start never
        // registers the same receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            // The receiver handles LOADED and DOWNLOADING too.
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Syncs the bar right away when the service is already bound; otherwise onServiceConnected
        // does it.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // A color of -1 leaves the backgrounds untouched; the tint is still applied, and a tint of
        // -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;

            // set the toolbar colors
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout trackHeader = findViewById(R.id.episode_header);
            if (trackHeader != null) {
                trackHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(tint);
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown track only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals(
                        action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                    if (fromUri != null &&
                            fromUri.length() > 0) {
                        if (fromUri.equals(getCurrentUri())) {
                            long currentSize = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0);
                            long maxSize = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0);
                            // With a known total the text shows "x of y" and the bar moves; with
                            // an unknown total only the bytes so far are shown.
                            if (maxSize > 0) {
                                setStatusText(TimeFormatter.formatProgress(context,
                                        currentSize, maxSize,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));
                                // Both byte counts go through the same conversion to int values
                                // for the progress bar.
                                updateDownloadProgress(
                                        TimeFormatter.toProgressValue(currentSize),
                                        TimeFormatter.toProgressValue(maxSize));
                            } else {
                                setStatusText(TimeFormatter.formatBytes(context, currentSize,
                                        context.getString(R.string.downloading_x_bytesize)));
                            }
                            refreshMenuState();
                        }
                    }
                } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                    if (fromUri != null &&
                            fromUri.length() > 0) {
                        if (fromUri.equals(getCurrentUri())) {
                            // A cancelled download shows CANCELLED, hides the bar and refreshes
                            // the menu.
                            showCacheState( CacheItem.CacheState.CANCELLED);
                            hideDownloadProgress();
                            refreshMenuState();
                        }
                    }
                } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                    if (fromUri != null &&
                            fromUri.length() > 0) {
                        if (fromUri.equals(getCurrentUri())) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                            // A non-empty message is shown in error_message; otherwise the ERROR
                            // label is shown, and the bar is hidden either way.
                            if (errorMessage != null &&
                                    errorMessage.length() > 0) {
                                setStatusText(context.getString(R.string.error_message, errorMessage));
                            } else {
                                showCacheState(CacheItem.CacheState.ERROR);
                            }
                            hideDownloadProgress();
                            refreshMenuState();
                        }
                    }
                }
            }
        }

    /**
     * The bar is visible only while progress is below max; for example, 50 of 100 shows it and 100
     * of 100 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress =
                    (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The activity title string is used as the analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36996_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for analytics.
        return "Podcast Episode";
    }
}
