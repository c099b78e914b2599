/*
 * Shows one podcast episode from a shared playlist and controls its playback and its cached
 * download. onStart binds AudioService for playback and AudioCacheService for cache status and
 * saved positions, and registers three local broadcast receivers; onStop unbinds and unregisters
 * them again. trackIndex picks the item that showTrack puts on screen. Most decisions compare the
 * audio service's playlist and track index with playlist and trackIndex to tell whether the
 * service is on this episode. Connection callbacks and broadcasts then keep the seek bar, status
 * line, play/pause buttons, blinking time and menu items in step with both services.
 */
package com.mivorio.dev453956.app961101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import com.mivorio.dev453956.app961101.MivorioActivity.ActivityHelper;
import com.mivorio.dev453956.app961101.AudioService.PlaybackState;
import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. Its fields hold the two service connections, lazily
 * looked-up views, and the menu items whose visibility is recomputed as cache and playback state
 * change.
 */
public class Podcast37003_Episode extends MivorioActivity {
    /**
     * Gate for the download entries. When false, onPrepareOptionsMenu hides the download, cancel
     * and delete items, and onCreateContextMenu skips the two download entries; it is private and
     * this class only reads it.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Created with the activity on the main thread, so the delayed status restore posted after a
     * DELETED broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate looks up this podcast's index with AppTitles.getActivityIndex;
     * showTrack passes it to AppTitles.getTitle.
     */
    int podcastId = -1;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop, so every use
     * checks it for null. bindService delivers it asynchronously, some time after onStart.
     */
    private AudioService audioService;
    /**
     * The four option items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why updateMenuItems and updateGotoMenuItem test each one for null before
     * touching it.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem gotoTrackMenuItem;
    /**
     * Container around the play and pause buttons. setPlayPauseVisibility swaps its click listener
     * between the two listener instances below, so a tap anywhere on it plays or pauses.
     */
    private View buttonsView;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Comes from Podcast37003_PlaylistManager's shared playlist. It becomes the service's own
     * instance when onServiceConnected finds that the two match, so this screen and the service
     * then read the same object.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode shown, or -1 before any track is shown. showTrack sets it
     * only for an index with an item, and onSaveInstanceState keeps it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Looked up on first use and set to null in onStop together with seekBar, so the next use
     * after a restart finds the view again.
     */
    private TextView statusText;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Read only by onCreateOptionsMenu. True pins the share item to the toolbar with its icon;
     * false removes the item from the menu.
     */
    private boolean showShareMenu = true;
    /**
     * What the play button and context item 15 pass to playItem. It is STREAM until onStart reads
     * PodcastPreferences.getDefaultPlayMode, and context item 14 streams regardless of it.
     */
    private PlayerMode playerSource = PlayerMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    // Toggles the current time text on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            // The current value of blinkVisible is applied and then flipped. Starting from false,
            // tick one hides the time, tick two shows it, and so on; ticks that arrive before
            // currentTimeText has been looked up change nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read and flipped only by the blink runnable. stopBlink does not reset it; it only forces the
     * view visible.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceConnected is true only between a successful onServiceConnected and a disconnect or
     * onStop. serviceBindRequested is true from the bindService call until onStop, so together
     * they stop onStart from binding a second time while the first bind is pending.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    /**
     * Tint for the play/pause icons and the text views; applyToolbarColor replaces it from the
     * theme or from the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    /**
     * Kept from onToolbarSwatchReady when a swatch other than -1 arrives, and painted behind the
     * controls and the episode header.
     */
    private int swatchColor;
    /**
     * The same pair of flags as for the audio service, but onStop unbinds the cache only when
     * cacheBound is true, and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Once the bind completes, reconciles this screen's playlist with the service's. When this
     * screen has no playlist yet, it adopts the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder binder) {
            // The binder must be a ServiceBinder. If its reference yields null, the callback
            // returns early and serviceConnected stays false, so the screen behaves as unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceConnected = true;
            // Runs before the playlist reconciliation so the seek bar and play/pause buttons
            // reflect the service straight away.
            updateSeekBar();
            if (playlist != null) {
                Playlist s = audioService.getPlaylist();
                if (s != null && s.size() != 0) {
                    // A matching service playlist replaces ours, so both sides read one object. A
                    // different one is replaced only when the service is not preparing, playing or
                    // paused, so playback started elsewhere keeps running; otherwise each side
                    // keeps its own list.
                    if (playlist.matches(s)) {
                        playlist = s;
                    } else if (s.state != PlaybackState.Preparing
                            && s.state != PlaybackState.Playing && s.state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // A null or empty service playlist is simply given ours, with the player type
                    // value 2 that the STATE_CHANGED receiver checks for.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can now evaluate the
                // go-to-track item with a service present.
                supportInvalidateOptionsMenu();
                // When the service is paused on the very item shown here, the blink that showTrack
                // may have started is stopped, so the paused time stays steady.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // With no playlist of our own, the service's list is taken only when it was set
                // with player type 2 and records this class, by its full name or by a name it
                // contains; its current item is then shown. Otherwise the screen stays empty.
                Playlist s = audioService.getPlaylist();
                if (s != null && s.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String name = Podcast37003_Episode.this.getClass().getName();
                        if (name.equals(s.activityClassName) || name.contains(s.activityName)) {
                            playlist = s;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // serviceBindRequested stays true here, so onStart does not bind again and onStop
            // still unbinds the existing binding.
            serviceConnected = false;
            audioService = null;
        }
    };
    /**
     * Gets the cache service. Once it is available, this loads both cache files and refreshes the
     * status, saved position and menus for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // cacheBound becomes true even if the reference yields null. cacheService then stays
            // null, and the else-if in onStart, which needs both, does nothing.
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is preloaded and the podcast's own file made active.
                // AudioCacheServiceReceiver recomputes the menu items when a LOADED broadcast
                // names either file.
                cacheService.preloadFile("audio_cache.dat");
                cacheService.setActiveFile("Podcast37003_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The saved position is restored only when the service is not on this
                        // playlist and track. For the active track, updateSeekBar already shows
                        // the live position, and the stored one would overwrite it.
                        if (audioService == null
                                || (!playlist.matches(audioService.getPlaylist())
                                || audioService.trackIndex != trackIndex)) {
                            restoreSavedProgress(item.uri);
                        }
                    }

                    // isCached and getStatus can only be answered now, so the download, cancel and
                    // delete items are recomputed here.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Moves the seek bar and current time once a second while the service plays. It reposts itself
     * only while isPlaying is true, and stops at the first run that finds seekBar or audioService
     * null, which onStop arranges. updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Same test as isCurrentTrackActive. When another track or playlist is
                    // playing, the loop keeps running but leaves this screen's bar alone.
                    boolean active = (playlist != null && playlist.matches(audioService
                            .getPlaylist()) && audioService.trackIndex == trackIndex);
                    if (active) {
                        int pos = audioService.getPosition();
                        // A position of zero or below shows 0:00 instead of a formatted time.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared static ActivityHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Inflates the controls, wires the buttons and context menus, restores or reads the track
     * index, and loads the banner. The playlist is normally filled in onStart, which also shows
     * the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37003_activity_title);
        // The controls live in a ViewStub. With NO_ID as the inflated id, the inflated root keeps
        // the id from its own layout instead of taking the stub's.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(android.view.ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and reused. registerForContextMenu makes a long press open
        // the menu built in onCreateContextMenu, whose choices go to onContextItemSelected.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Looked up only while it is still -1.
        if (podcastId == -1) {
            podcastId = AppTitles.getActivityIndex(this, "com.mivorio.dev453956.app961101.Podcast37003");
        }
        // onSaveInstanceState always writes "Track", so the restored value is the last shown index
        // or -1. If playlist is still null here, onStart shows the restored index instead, because
        // trackIndex is then not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Only when a playlist already exists and no index was restored is the launching intent's
        // TRACK_INDEX shown, using the shared playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int autoScrollTo = intent.getIntExtra(
                        "TRACK_INDEX", -1);

                playlist = Podcast37003_PlaylistManager.getSharedPlaylist();
                showTrack(autoScrollTo);
            }
        }

        // onDelayedAdLoad repeats this call into the same layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to take the tint from the toolbar theme rather than from a
        // swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the blink timer, so its runnable no longer toggles the time view after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBlink();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast37003_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the toolbar items. Actions that must reach a service use the bound instance when
     * there is one and otherwise send an intent with startService. Cancel download has no such
     * fallback and does nothing while the cache service is unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.download:
                // Without a binding, the DOWNLOAD intent carries the URI and autoplay false.
                // startService starts the cache service if needed, so it still receives the
                // request.
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // STOP is sent only when the service holds this screen's playlist, so a playlist
            // started from elsewhere is not stopped from here.
            case R.id.stop:
                if (isPlaylistLoaded()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // isPlaylistLoaded guarantees that audioService is not null. The service seeks to 0 on
            // whatever track it is on, and the saved position is reset for the playlist's current
            // item. This screen's bar is reset only when that item is also the one shown.
            case R.id.rewind:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.setProgress(ai.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            getSeekBar().setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // Shows the playlist's current item. With no current index (-1), or with no playlist,
            // a toast explains why nothing changed.
            case R.id.goto_current_track:
                CharSequence str = null;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        str = getString(R.string.no_current_track);
                    }
                } else {
                    str = getString(R.string.error_no_playlist);
                }

                if (str != null) {
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                }
                return true;
            // Builds "title (album, artist, date) uri" from the parts that are present. Title "Ep
            // 5", album "Show", no artist and a parseable date give "Ep 5 (Show, <date>) <uri>";
            // with only an artist, "Ep 5 (Host) <uri>". A date that DateParser cannot parse is
            // left out.
            case R.id.share:
                String title = "";
                String pageTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String itemTitle = ai.title;
                        String album = ai.album;

                        String albumArtist = ai.artist;
                        String date = ai.date;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Without an album, artist or date, the item title is used unchanged,
                        // giving "title uri".
                        if (hasAlbum || hasAlbumArtist || hasDate) {
                            title = itemTitle + " (";
                            if (hasAlbum) {
                                title += album;
                                if (hasAlbumArtist) {
                                    title += ", " + albumArtist;
                                }

                                if (hasDate) {
                                    Date aDate = DateParser.parse(date);
                                    if (aDate != null) {
                                        title += ", "
                                                + android.text.format.DateUtils.formatDateTime(this,
                                                aDate.getTime(),
                                                android.text.format.DateUtils.FORMAT_SHOW_DATE
                                                        | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumArtist) {
                                title += albumArtist;

                                if (hasDate) {
                                    Date aDate = DateParser.parse(date);
                                    if (aDate != null) {
                                        title += ", "
                                                + android.text.format.DateUtils.formatDateTime(this,
                                                aDate.getTime(),
                                                android.text.format.DateUtils.FORMAT_SHOW_DATE
                                                        | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date aDate = DateParser.parse(date);
                                if (aDate != null) {
                                    title += android.text.format.DateUtils.formatDateTime(this,
                                            aDate.getTime(),
                                            android.text.format.DateUtils.FORMAT_SHOW_DATE
                                                    | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle = title + ")";
                        }

                        title = itemTitle + " ";
                        title += ai.uri;
                        // The track line replaces the page title. With no playlist or no item at
                        // trackIndex, the page title is shared.
                        pageTitle = title;
                    }
                }
                // A plain-text ACTION_SEND lets the user pick any app that can share text; the
                // text is wrapped in the listening_to string.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
                startActivity(share);
                return true;
            case R.id.preferences:
                Intent settingsActivity = new Intent(
                        this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Ids 11 to 19 are those onCreateContextMenu adds. Most cases return true directly. Items 14
     * and 15, and item 11 when a track item exists, break out and reach
     * getActivityTitleForAnalytics before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                // Item 11 is download and play. The PendingIntent tells the cache service how to
                // start playback of this playlist and track, and autoplay is true on both paths.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // A fresh request code gives each PendingIntent a distinct identity, so
                        // Android does not treat it as one made earlier with another code.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast37003.createPlayIntent(this, playlist, trackIndex,
                                ai.title, requestCode);
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Items 12 and 13 do the same as the download and cancel toolbar items.
            case 12:
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Item 14 streams regardless of the preferred mode; item 15 uses playerSource, which
            // may download first.
            case 14:
                playItem(PlayerMode.STREAM);
                break;
            case 15:
                playItem(playerSource);
                break;
            // Item 16 pauses only when the shown track is the one the service has.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistLoaded()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Item 18 is the same rewind as the toolbar item.
            case 18:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.setProgress(ai.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Item 19 deletes the cached copy, through the binding or through a DELETE intent.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * setIntent makes the new extras visible to later getIntent calls, such as the one in onStart.
     * The shared playlist replaces ours only when it exists, and the track changes only when
     * TRACK_INDEX is supplied.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist list = Podcast37003_PlaylistManager.getSharedPlaylist();
            if (list != null) {
                playlist = list;
            }
            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1) {
                showTrack(idx);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the items whose visibility updateMenuItems and onPrepareOptionsMenu
     * change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(
                inflater, menu,
                true);
    }

    /**
     * Rebuilt each time the menu opens. While the cache service or the playlist is missing,
     * nothing beyond the header is added. A remote, uncached track gets download, cancel and
     * stream entries; any other track gets play, pause and stop entries. Rewind and delete can
     * follow for either.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            // Every check uses getCurrentFile, the URI of the item at trackIndex, so all entries
            // refer to the shown track.
            if (ai != null && ai.isRemote() && !cacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && canStartDownload(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadPending(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache reports none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED for this URI, for example NONE or QUEUED.
                String url = getCurrentFile();
                boolean canStream = false;
                if (cacheService != null) {
                    CacheState status = cacheService.getStatus(url);
                    canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING
                            && status != CacheState.DOWNLOADED && status != CacheState.PLAYING
                            && status != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isCurrentTrackActive is false, so the negation
                // short-circuits and play is always offered without touching the service.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the bar has moved past 0, whether from live playback or from a
            // restored saved position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs each time the menu is invalidated. Go-to-track shows only when the service holds this
     * playlist, has a current index, and that index differs from the shown one: current 3 with
     * shown 1 shows it, current 3 with shown 3 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean valid = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean visible = valid && index != -1 && index != trackIndex;
                gotoTrackMenuItem.setVisible(visible);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }
        // Download needs a remote item, not yet cached, that canStartDownload allows. Cancel needs
        // the same kind of item with a queued or running download, and delete needs a remote item
        // already cached. Without the cache service, all three hide.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem ai = playlist.getItem(trackIndex);
            boolean canDownload = ai != null && ai.isRemote() && !cacheService.isCached(file);
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(canDownload && canStartDownload(file));
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(canDownload && isDownloadPending(file));
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(ai != null && ai.isRemote() && cacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the playlist, shows the track, binds both services, registers the receivers and
     * refreshes the seek bar. Each step is guarded so it can run again after onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The shared playlist is taken only when none is set, so a playlist adopted from the
        // service or from onNewIntent is kept.
        if (playlist == null) {
            playlist = Podcast37003_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            // A restored or earlier index wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                int idx = trackIndex;
                showTrack(idx);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1) {
                        showTrack(idx);
                    }
                }
            }
        }

        // Read again on every start, so a change made in PodcastPreferences applies on return to
        // this screen.
        playerSource = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are checked so a second onStart before the connection callback does not bind
        // twice. onStop clears both flags, also for a bind still pending.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed.
            // startAndBindService starts it when playback is requested.
            Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound. When it is still bound, the two cache
        // files are set again as on first connection.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.preloadFile("audio_cache.dat");
            cacheService.setActiveFile("Podcast37003_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so each start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }

        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(
                        downloadReceiver, intentFilter);
            }

        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            // The receiver handles LOADED and DOWNLOADING too.
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }

        }

        // bindService reports back later, so audioService is normally still null here;
        // onServiceConnected calls this again once connected.
        updateSeekBar();
    }

    /**
     * Mirrors onStart. requestSave runs first, while cacheService is still set, so the cache can
     * persist progress and status before the binding goes away.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);
        // The audio binding is undone even if it was only requested, which also covers a
        // connection still pending.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager
                    .unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar also ends progressUpdater at its next run, since that runnable checks
        // seekBar first. Both views are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Shows go-to-track when the service holds this playlist, a track is shown, and the playlist's
     * current index differs from it, for example shown 2 with current 4. The menu is invalidated
     * only when visibility flips, and onPrepareOptionsMenu then applies its own rule.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackMenuItem != null) {
            boolean wasVisible = gotoTrackMenuItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1
                    && isPlaylistLoaded()
                    && playlist != null && playlist.getCurrentIndex() != trackIndex;
            if (wasVisible != isVisible) {
                gotoTrackMenuItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Both time setters look up their view once and ignore the call when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(s);
        }
    }

    /**
     * A swatch of -1 leaves the backgrounds as they are. The text colour is passed on, where -1
     * again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }

            linearLayout = findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Chooses the tint, then applies it to the play and pause icons with SRC_IN, so each icon
     * keeps its shape but takes this colour. The same tint goes to the five text views of the
     * controls and header.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // resolveAttribute returns 0 when the theme lacks toolbar_theme; textColor then keeps
            // its earlier value.
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.textColor = ThemeUtils.readColor(ThemeUtils.getBackgroundColor(this, resId));
            }
        } else {
            this.textColor = textColor;
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
    }

    /**
     * Supplies the audio_episode_main layout through the base class's no-argument hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Finds the bar lazily and returns null when the layout has none, which callers check.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True when the service is connected and holds this screen's playlist, whatever track it is
     * on. isCurrentTrackActive adds that the service's track is the shown one: with service track
     * 3 and trackIndex 5, the first is true and the second false.
     */
    private boolean isPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * startService delivers the action intent as a command. The bind follows only while not
     * connected; an existing connection just refreshes the seek bar.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Plays the shown track. isValidIndex must accept trackIndex, otherwise nothing happens. Local
     * files and assets play directly, and remote non-live items play from cache if cached. An
     * uncached item is streamed in STREAM mode, or else downloaded with autoplay.
     */
    private void playItem(PlayerMode mode) {
        // A trackIndex that the playlist rejects makes the whole call do nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the service first, so the TRACK_INDEX in the PLAY intent
            // refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets need no cache. The PLAY intent carries the track, player
                // type 2 and the seek bar position in milliseconds, which is also saved as this
                // item's progress, so playback resumes where the bar stands.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent serviceIntent = new Intent(
                            "com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                            Podcast37003_Episode.this.getApplicationContext(),
                            AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX",
                            trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE",
                            2);
                    int seekTo = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService
                                .setProgress(item.uri, seekTo);
                    }
                    // The status line is set before the service answers; the service's
                    // STATE_CHANGED broadcast may replace it later.
                    setStatusState(CacheState.PLAYING);
                    startAndBindService(serviceIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote, non-live items need the cache service to know whether a local copy
                    // exists. Without it, the user sees a toast and nothing plays; items that are
                    // neither local nor remote non-live match no branch.
                    if (cacheService == null) {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (cacheService
                            .isCached(item.uri)) {
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                                Podcast37003_Episode.this.getApplicationContext(),
                                AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
                        cacheService
                                .setProgress(item.uri, seekTo);
                        // A cached item shows PLAYING, unless the service's current item is this
                        // file and the service is still streaming it, in which case STREAMING is
                        // shown.
                        CacheState status;
                        status = CacheState.PLAYING;
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    status = CacheState.STREAMING;
                                }
                            }
                        }
                        setStatusState(status);
                        startAndBindService(serviceIntent);
                    } else {
                        // An uncached item in STREAM mode plays from the network. The status
                        // becomes PLAYING only if the service already plays this same file from a
                        // local copy.
                        if (mode == PlayerMode.STREAM) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                                    Podcast37003_Episode.this.getApplicationContext(),
                                    AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX",
                                    trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            serviceIntent.putExtra(
                                    "com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
                            cacheService
                                    .setProgress(item.uri, seekTo);
                            CacheState status;
                            status = CacheState.STREAMING;
                            if (audioService != null) {
                                if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isPlayingLocal()) {
                                        status = CacheState.PLAYING;
                                    } else {
                                        status = CacheState.STREAMING;
                                    }
                                }
                            }
                            setStatusState(status);
                            startAndBindService(serviceIntent);
                        } else {
                            // In any other mode, the item is downloaded first, and only when
                            // canStartDownload allows it. An empty URI stops here silently;
                            // unmounted external storage stops here with a toast.
                            if (canStartDownload(item.uri)) {
                                String url = item.uri;
                                if (url == null || url.length() <= 0) {
                                    return;
                                }

                                if (FileUtils.isExternalStorageMounted()) {
                                    // The bar's position is saved before queuing, so it is kept as
                                    // this item's progress.
                                    cacheService
                                            .setProgress(item.uri,
                                                    getSeekPosition());
                                    // autoPlay is true here, while the menu's download entries pass
                                    // false. The cache plays the file through the play PendingIntent.
                                    if (!cacheService
                                            .enqueueDownload(url, false, true, Podcast37003.createPlayIntent(this,
                                                    playlist, trackIndex, item.title, RequestCodes.next()))) {
                                        Toast
                                                .makeText(
                                                        this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast
                                            .makeText(
                                                    this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills every view for the item at index and syncs the status, seek bar, menus and play/pause
     * with the services. An index with no item changes nothing, not even trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;

                String description = item.description;

                // A parseable date becomes an abbreviated span relative to now, at minute
                // resolution. An unparseable date is shown as stored, and no date hides the date
                // line.
                String relativeTime = "";
                String orgTime = item.date;
                if (orgTime != null && orgTime.length() > 0) {
                    Date date = DateParser.parse(orgTime);
                    Date now = new Date();
                    if (date != null) {
                        relativeTime = android.text.format.DateUtils
                                .getRelativeTimeSpanString(
                                        date.getTime(),
                                        now.getTime(),
                                        android.text.format.DateUtils.MINUTE_IN_MILLIS,
                                        android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
                                                | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        relativeTime = orgTime;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView subTitleText = findViewById(R.id.track_text);
                // x_of_y gets a 1-based position: trackIndex 0 in a 12-item list passes 1 and 12.
                if (trackIndex != -1 && playlist != null) {
                    String subTitle2 = getString(
                            R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (subTitleText != null) {
                        subTitleText.setText(subTitle2);
                        subTitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subTitleText != null) {
                        subTitleText.setVisibility(View.GONE);
                    }
                }

                subTitleText = findViewById(R.id.date_text);
                if (relativeTime == null || relativeTime.length() <= 0) {
                    if (subTitleText != null) {
                        subTitleText.setVisibility(View.GONE);
                    }
                } else {
                    if (subTitleText != null) {
                        subTitleText.setText(relativeTime);
                        subTitleText.setVisibility(View.VISIBLE);
                    }
                }

                TextView detailsText = findViewById(R.id
                        .description_text);
                if (detailsText != null) {
                    detailsText.setText(description != null ? description
                            : getString(R.string.no_description));
                }
                boolean haveAlbum = "".length() > 0;
                if (haveAlbum) {
                    TextView heading = findViewById(R.id.artist_heading);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    View line = findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    TextView textView = findViewById(R.id.artist_text);
                    if (textView != null) {
                        textView.setText("");
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    TextView heading = findViewById(R.id.artist_heading);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    View line = findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    TextView textView = findViewById(R.id.artist_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status first. The download progress bar stays visible only while
                // this item is downloading, so a bar left over from another track disappears.
                refreshCacheStatus(item.uri);
                String url = item.uri;
                CacheState status = cacheService != null ? cacheService.getStatus(url) : CacheState.NONE;
                if (status != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The saved position is restored before the duration is applied. item.duration is
                // in seconds and the bar in milliseconds, so 1800 gives a maximum of 1 800 000.
                restoreSavedProgress(item.uri);
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoMenuItem();
                updateMenuItems();
                // The play/pause buttons and the blink follow the service's playback state:
                // blinking while playing, preparing or stopped, and steady while paused. Preparing
                // a remote, uncached item shows the buffering message instead of a cache status.
                if (audioService != null) {
                    setPlayPauseVisibility(audioService.isPlaying());
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        url = getCurrentFile();
                        status = resolveCacheStatus(url, CacheState.PLAYING);
                        setStatusState(status);
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        status = CacheState.PAUSED;
                        setStatusState(status);
                    } else if (state != PlaybackState.Stopped) {
                        if (state == PlaybackState.Preparing) {
                            startBlink();
                            if (playlist != null) {
                                AudioItem ai = playlist.getItem(trackIndex);
                                if (ai != null && ai.isRemote()) {
                                    if (cacheService == null
                                            || !cacheService.isCached(ai.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    } else {
                        resetSeekBar();
                        startBlink();
                        status = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
                        setStatusState(status);
                    }
                }

                getActivityTitleForAnalytics();
                String screenName = "Podcast (" + AppTitles
                        .getTitle(this, podcastId) + ")";
            }
        }
    }

    /**
     * Puts the bar and the current time back to zero; the bar is looked up again when onStop has
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, because onStop cleared it. With a prepared service on this
     * track, the bar follows the live position and progressUpdater is started. Otherwise it shows
     * the cache's saved position, or 0 without one.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean active = (playlist != null && playlist.matches(audioService
                    .getPlaylist()) && audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && active) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                pos = audioService.getDuration();
                if (pos > 0) {
                    setTotalTimeText(
                            TimeFormatter.formatMillis(pos));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem ai = null;
                if (playlist != null) {
                    ai = playlist.getItem(trackIndex);
                }
                if (cacheService != null && ai != null) {
                    int pos = cacheService
                            .getProgress(ai.uri);
                    if (pos > 0) {
                        // Raises the maximum when a saved position exceeds it, since the item's
                        // duration may not be set yet. SeekBar's default maximum of 100 would
                        // otherwise pin the bar at full.
                        seekBar.setMax(Math.max(seekBar.getMax(), pos));
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached on every call. A user drag seeks the service only when
            // this track is active, but the time text and saved progress change in any case, so a
            // later play starts from the dragged position through getSeekPosition.
            seekBar
                    .setOnSeekBarChangeListener(new SeekBar
                            .OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                boolean active = (playlist != null && playlist
                                        .matches(audioService.getPlaylist())
                                        && audioService.trackIndex == trackIndex);
                                if (active) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.formatMillis(progress));
                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentFile(),
                                            progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // The pause button shows only while the service plays this very track.
            setPlayPauseVisibility(audioService.isPlaying() && active);
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is none, so callers can call
     * equals on the result without a null check.
     */
    private String getCurrentFile() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }

        return url;
    }

    /**
     * Uses the cache's status unless that status is NONE or the cache is unbound; then the
     * caller's default is used. For example, no cache service with default PLAYING gives PLAYING.
     */
    private CacheState resolveCacheStatus(String file, CacheState defaultValue) {
        CacheState status = cacheService != null ? cacheService.getStatus(file) : CacheState.NONE;
        if (status == CacheState.NONE) {
            status = defaultValue;
        }

        return status;
    }

    /**
     * The bar's position in milliseconds, or 0 without a bar.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * Without a cache service, the status line keeps its text.
     */
    private void refreshCacheStatus(String url) {
        if (cacheService != null) {
            CacheState status = cacheService
                    .getStatus(url);
            setStatusState(status);
        }
    }

    /**
     * Only a position above 0 is applied. The maximum is raised first, so a saved 90 000 ms fits a
     * bar still at its default maximum of 100.
     */
    private void restoreSavedProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService
                    .getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), progress));
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * A download may start unless the cache has this file QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; NONE and any other state allow it. No cache service means no.
     */
    private boolean canStartDownload(String currentFile) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService
                .getStatus(currentFile);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING
                || status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and this is what shows the cancel entries.
     */
    private boolean isDownloadPending(String currentFile) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService
                .getStatus(currentFile);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            return true;
        }

        return false;
    }

    /**
     * Empty or null never counts as the current file, so a POSITION_CHANGED without a file cannot
     * match a screen that shows no track.
     */
    private boolean isCurrentFile(String currentFile) {
        return currentFile != null && currentFile.length() > 0
                && currentFile.equals(getCurrentFile());
    }

    /**
     * Recomputes download, cancel and delete visibility with the same rules as
     * onPrepareOptionsMenu. It changes only items whose visibility differs and invalidates the
     * menu once at the end.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String url = getCurrentFile();
            AudioItem ai = playlist.getItem(trackIndex);
            boolean canDownload = ai != null && ai.isRemote()
                    && !cacheService.isCached(url);
            if (downloadMenuItem != null) {
                boolean wasVisible = downloadMenuItem.isVisible();
                boolean isVisible = canDownload && canStartDownload(url);
                if (wasVisible != isVisible) {
                    downloadMenuItem.setVisible(isVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean wasVisible = cancelDownloadMenuItem.isVisible();
                // QUEUED counts too, through isDownloadPending, as in onPrepareOptionsMenu.
                boolean isVisible = canDownload
                        && isDownloadPending(url);
                if (wasVisible != isVisible) {
                    cancelDownloadMenuItem.setVisible(isVisible);
                    invalidate = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean wasVisible = deleteMenuItem.isVisible();
                // Delete is for a downloaded remote track (canDownload excludes cached ones).
                boolean isVisible = ai != null && ai.isRemote() && cacheService.isCached(getCurrentFile());
                if (wasVisible != isVisible) {
                    deleteMenuItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadMenuItem != null
                    && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                invalidate = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the container does what the visible
     * button does.
     */
    private void setPlayPauseVisibility(boolean playing) {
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
     * Only the shown track is paused, and only when it is active. The cache status is set to
     * PAUSED before the PAUSE intent, so the cache reflects it without waiting for a broadcast.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean active = (playlist != null && playlist.matches(audioService
                    .getPlaylist()) && audioService.trackIndex == trackIndex);
            if (active) {
                if (cacheService != null) {
                    cacheService
                            .setStatus(getCurrentFile(),
                                    CacheState.PAUSED);
                }
                startService(new Intent("com.mivorio.dev453956.app961101.audio.action.PAUSE", null,
                        Podcast37003_Episode.this.getApplicationContext(),
                        AudioService.class));
            }
        }
    }

    /**
     * STOPPED and READY clear the line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusState(CacheState state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Hides the download bar, looking it up once.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // A blink stopped on a hidden tick would leave the time hidden while paused.
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeText, so a track shown before
     * any time text is set does not blink. The time is made visible at the start, and the first
     * tick then hides it.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Context menus are rebuilt on each open and an id can be requested more than once, so an id
     * already present is not added again.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * One helper shared by all instances and used only by isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Listens for AudioService broadcasts and applies them only when they concern this screen's
     * playlist and shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {

                String stateValue = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                int playerType = intent
                        .getIntExtra(
                                "com.mivorio.dev453956.app961101.extra.PLAYER_TYPE",
                                0);
                AudioItem item = (AudioItem) intent
                        .getParcelableExtra("com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");
                // The broadcast is treated as foreign when the player type is not 2, no playlist
                // or item is present, the playlist's current index is not the shown track, or the
                // items differ. The screen then shows play, a zero bar and the blinking time.
                if (playerType != 2
                        || playlist == null
                        || item == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !item.isSameAs(playlist.getCurrentItem())
                        ) {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlink();
                    return;
                }

                CacheState status;
                // STATE must be the exact name of a PlaybackState constant for valueOf to succeed.
                PlaybackState state = PlaybackState.valueOf(stateValue);
                setPlayPauseVisibility(state == PlaybackState.Playing);
                if (state == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();
                    status = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
                } else if (state == PlaybackState.Paused) {
                    stopBlink();
                    status = CacheState.PAUSED;
                } else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    status = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
                } else if (state == PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isRemote()) {
                            if (cacheService == null
                                    || !cacheService.isCached(ai.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Preparing returns before setStatusState, so the buffering message is not
                    // overwritten. States other than the four handled are ignored.
                    return;
                } else {
                    return;
                }

                setStatusState(status);
                // The go-to-track item is refreshed only once playback is running.
                state = PlaybackState.valueOf(stateValue);
                if (state == PlaybackState.Playing) {
                    updateGotoMenuItem();
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied and saved only for the shown file, so the bar follows
                // seeks made by the service and the saved progress stays current.
                String url = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
                if (isCurrentFile(url)) {
                    int seekTo = intent
                            .getIntExtra(
                                    "com.mivorio.dev453956.app961101.extra.SEEK_POSITION",
                                    0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(url, seekTo);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now-playing text
            } else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
                int newIdx = intent
                        .getIntExtra(
                                "com.mivorio.dev453956.app961101.extra.TRACK_INDEX",
                                -1);
                // A track change from the service on this screen's playlist is followed here. An
                // index of -1 or one with no item leaves the screen as it is.
                if (newIdx != trackIndex && isPlaylistLoaded()) {
                    showTrack(newIdx);
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
                // An error is shown only while connected to the service.
                if (audioService != null
                ) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Plays the shown track in the preferred mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playItem(playerSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the shown track if the service is playing it.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Follows download progress, cancellation and errors for the shown file; broadcasts for other
     * URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    long pos = intent
                            .getLongExtra(
                                    "com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES",
                                    0);
                    long size = intent
                            .getLongExtra(
                                    "com.mivorio.dev453956.app961101.extra.TOTAL_BYTES",
                                    0);
                    // With a known size, the text reads "x of y" and the bar shows the fraction.
                    // Without a size, only the downloaded byte count is shown.
                    if (size > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(
                                context, pos, size,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are longs but ProgressBar takes ints, so both values go
                        // through the same toProgressValue call to keep their ratio. The bar hides
                        // once progress reaches max.
                        int progress = TimeFormatter
                                .toProgressValue(pos);
                        int max = TimeFormatter
                                .toProgressValue(size);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter
                                .formatBytes(context,
                                        pos,
                                        context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    setStatusState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    String message = intent
                            .getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows cache events for the shown file only: files loaded, download start and end,
     * deletion, cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Once either cache file has loaded, the cached state may have changed, so the menu
            // items are recomputed.
            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (filename != null) {
                    if (filename
                            .equals(
                                    "audio_cache.dat")
                            || (filename
                            .equals("Podcast37003_cache.dat"))) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url2 = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url2 != null && url2.length() > 0
                        && url2.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download or an already cached file hides the progress bar and marks
                // the file DOWNLOADED. When this track is playing or paused in the service, the
                // live position is stored with the status.
                String url2 = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url2 != null && url2.length() > 0
                        && url2.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        int pos;
                        if (isCurrentTrackActive()
                                && (audioService.isPlaying() || audioService.isPaused())) {
                            pos = audioService.getPosition();
                        } else {
                            pos = -1;
                        }
                        // A position of -1 stands for "this track is not playing or paused in the
                        // audio service". In that case only the status is stored, so a previously
                        // saved position is not replaced.
                        if (pos != -1) {
                            cacheService
                                    .setProgressAndStatus(url2, pos
                                            , CacheState.DOWNLOADED);
                        } else {
                            cacheService
                                    .setStatus(url2
                                            , CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                // The deleted message shows for 4500 ms. After that, the status line returns to
                // the service's playing or paused state, or else to the cache's status, and the
                // menus are recomputed.
                String url2 = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url2 != null && url2.length() > 0
                        && url2.equals(getCurrentFile())) {
                    setStatusMessage(context
                            .getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService
                                            .isPlaying()) {
                                        setStatusState(CacheState.PLAYING);
                                    } else if (audioService
                                            .isPaused()) {
                                        setStatusState(CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusState(cacheService
                                                    .getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusState(cacheService
                                                .getStatus(getCurrentFile()));
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(
                            Podcast37003_Episode.this,
                            context
                                    .getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                String url2 = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url2 != null && url2.length() > 0
                        && url2.equals(getCurrentFile())) {
                    setStatusState(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
                String url2 = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (url2 != null && url2.length() > 0
                        && url2.equals(getCurrentFile())) {
                    String message = intent
                            .getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                // STATUS_CHANGE names its file in the FILE extra, not FROM_URI. STATUS must be the
                // exact name of a CacheState constant for valueOf to succeed.
                String url2 = intent
                        .getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
                if (url2 != null && url2.length() > 0
                        && url2.equals(getCurrentFile())) {
                    String value = intent
                            .getStringExtra("com.mivorio.dev453956.app961101.extra.STATUS");
                    if (value != null) {
                        CacheState status = CacheState.valueOf(value);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
