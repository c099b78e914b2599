/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services. onStart loads the playlist, shows the track, binds the audio service and the
 * cache service and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters, and nulls the service and receiver handles. Service callbacks and broadcasts funnel
 * into a small set of refresh methods (showTrack, updateSeekBar, updatePlaybackState,
 * updateMenuItems, setStatusText). Those methods compare this activity's playlist and trackIndex
 * with the audio service's to decide whether the shown episode is the one loaded there. Buttons,
 * the context menu and the options menu either call the bound services directly or, for download
 * and delete, fall back to starting the cache service with an intent carrying the same request.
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

import com.mivorio.dev453956.app961101.AudioService.PlaybackState;
import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import java.util.Date;

/**
 * Episode detail screen built on the app's base activity; the overrides near the middle supply the
 * base class with its content view, toolbar, analytics and parent-navigation answers, and
 * onToolbarSwatchReady receives toolbar colours from it.
 */
public class Podcast37000_Episode extends MivorioActivity {
    
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentNavChecker = new MivorioActivity.ActivityHelper ();
    /**
     * Gates the download entries of the context menu and the download, cancel and delete
     * options-menu items; nothing in this class changes it.
     */
    private static boolean downloadEnabled = true;

    /**
     * Index of the shown episode within playlist, or -1 when none is shown yet. It is set by
     * showTrack when the playlist has an item at the index, and by onCreate from saved state. Many
     * checks compare it with audioService.trackIndex to tell whether the service is on this
     * episode rather than another one of the same playlist.
     */
    private int trackIndex = -1;
    /**
     * Can be replaced by the service's own Playlist instance when the two match, so the current
     * index and state read later come from the object the service updates.
     */
    private Playlist playlist;

    /**
     * Colour applied to the control icons and texts until applyToolbarColor replaces it with a
     * theme or swatch tint.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Flipped on every blink tick; its value decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean blinkVisible;
    private boolean shareEnabled = true;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Created on the thread that builds the activity, so runnables posted through it (the delayed
     * status revert after a delete) touch views on that thread.
     */
    private final Handler handler = new Handler ();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;

    /**
     * Overwritten in onStart from the podcast preferences; the play button and the context menu's
     * Play entry pass it to playItem, while the Stream entry forces STREAM.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * serviceBinding is set when bindService has been requested and serviceBound once the
     * connection arrives; onStart checks both so it does not bind twice, and onStop clears both.
     * The cache pair below follows the same pattern.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCache;
    
    /**
     * Both listeners are created once; updateControls swaps them onto the buttons container so a
     * tap there pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener ();
    private PauseClickListener pauseClickListener = new PauseClickListener ();

    /**
     * Resolved once in onCreate from the app's activity list and then passed to AppTitles.getTitle
     * in showTrack.
     */
    int analyticsId = -1;
    
    /**
     * Finds the seek bar lazily; onStop nulls the field so the next call looks it up again after a
     * restart. Callers test this getter for null and then use the field directly.
     */
    private SeekBar getSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache for the file's state and substitutes defaultState when the cache is unbound
     * or reports NONE. For example, with the cache not yet bound, getCacheStatus(uri, PLAYING)
     * returns PLAYING, so the status label still matches the playback state.
     */
    private CacheState getCacheStatus (String fromUri, CacheState defaultState) {
        CacheState state = CacheState.NONE;
        if (audioCache != null) {
            state = audioCache.getStatus (fromUri);
        }
        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * A colour of -1 means no tint was supplied: the toolbar_theme attribute is resolved and its
     * background colour becomes the tint; if the attribute resolves to 0, toolbarTint keeps its
     * previous value. The resulting tint is then applied to the play and pause icons with SRC_IN,
     * which recolours the icon while keeping its alpha shape, and to five text views.
     */
    private void applyToolbarColor (int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute (this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.readColor (ThemeUtils.getBackgroundColor (this, themeRes));
                toolbarTint = color;
            }
        } else {
            toolbarTint = color;
        }
        ImageView playView = (ImageView) findViewById (R.id.play);
        if (playView != null) {
            playView.setColorFilter (toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById (R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter (toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById (R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor (toolbarTint);
        }
        TextView statusView = (TextView) findViewById (R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor (toolbarTint);
        }
        TextView timeTotalView = (TextView) findViewById (R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor (toolbarTint);
        }
        TextView trackView = (TextView) findViewById (R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor (toolbarTint);
        }
        TextView dateView = (TextView) findViewById (R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor (toolbarTint);
        }
    }

    /**
     * startService comes first so the service keeps running after this activity unbinds. A bind is
     * only requested when none exists; if already bound, the connection callback will not run
     * again, so the seek bar is refreshed here instead.
     */
    private void startAudioService (Intent intent) {
        startService (intent);
        if (! serviceBound) {
            serviceBinding = true;
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar ();
        }
    }

    /**
     * Receives the audio service; on connect it reconciles this activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // When the binder's reference yields null the connection is ignored, serviceBound
            // stays false and nothing on screen is refreshed.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get ();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            
            updateSeekBar ();
            
            // Reconciliation rules: an empty service is given this playlist; a matching service
            // playlist replaces ours so both share one object; a different playlist is overridden
            // only when it is not Preparing, Playing or Paused. For example, if the service is
            // playing another podcast's playlist, it is left alone and this screen shows its own
            // episode as idle.
            if (playlist != null) {
                Playlist oldPlaylist = audioService.getPlaylist ();
                if (oldPlaylist == null || oldPlaylist.size () == 0) {
                    // Service doesn't have one, so assign it
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 2;
                } else {
                    // Service already has a Playlist assigned
                    if (playlist.matches (oldPlaylist)) {
                        // It's this one, so restore it from the service
                        playlist = oldPlaylist;
                    } else if (oldPlaylist.state != PlaybackState.Preparing
                            && oldPlaylist.state != PlaybackState.Playing
                            && oldPlaylist.state != PlaybackState.Paused) {
                        // The service's playlist is idle, so assign this one
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
                // go-to-current-track item against the newly known service playlist.
                supportInvalidateOptionsMenu ();
                if (audioService != null) {
                    // When the service is paused on exactly this episode, the blinking time is
                    // stopped so the paused position stays readable.
                    if (playlist.getCurrentIndex () == trackIndex) {
                        if (audioService.playbackState == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem ();
                            if (item != null) {
                                if (item.isSameAs (audioService.getCurrentItem ())) {
                                    // Current item is paused
                                    stopBlink ();
                                }
                            }
                        }
                    }
                }
            } else {
                // No playlist assigned, so adopt the service's playlist
                // if it belongs to this activity
                Playlist oldPlaylist = audioService.getPlaylist ();
                // Without its own playlist, this screen adopts the service's one if it is
                // non-empty, was set with player type 2 and names this activity by full class name
                // or by contained activity name, then shows the service's current track.
                if (oldPlaylist != null && oldPlaylist.size () > 0
                        && audioService.getPlayerType () == 2) {
                    String className = Podcast37000_Episode.this.getClass ().getName ();
                    if (className.equals (oldPlaylist.activityClassName)
                            || className.contains (oldPlaylist.activityName)) {
                        playlist = oldPlaylist;
                        showTrack (playlist.getCurrentIndex ());
                    }
                }
            }
        }
    
        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the bound flag and handle are cleared here; serviceBinding is left as it is.
            serviceBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // cacheBound is set even when the reference yields null, so onStart will not bind
            // again; the methods below just see a null audioCache. The file names passed here are
            // the same two the LOADED broadcast is checked against.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get ();
            cacheBound = true;
            if (audioCache != null) {
                audioCache.preloadFile ("audio_cache.dat");
                audioCache.setActiveFile ("Podcast37000_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem (trackIndex);
                    if (item != null) {
                        updateCacheState (item.uri);
                        // If the audio service is already on this episode, the position shown
                        // comes from the live service, so the saved progress is restored only when
                        // the service is elsewhere or not yet bound.
                        boolean isSeekInited = false;
                        if (audioService != null) {
                            Playlist p = audioService.getPlaylist ();
                            isSeekInited = (playlist.matches (p)
                                    && audioService.trackIndex == trackIndex);
                        }
                        if (! isSeekInited) {
                            restoreProgress (item.uri);
                        }
                    }
                    updateMenuItems ();
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };
    
    /**
     * True when the service is bound and holds a playlist matching this one, whatever track it is
     * on.
     */
    private boolean isPlayingPlaylist () {
        // This Playlist is the one loaded in the service
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.matches (audioService.getPlaylist ());
            }
        }
        return result;
    }

    /**
     * Narrower than isPlayingPlaylist: the service must also be on the shown trackIndex. Playback
     * state is not checked, so a stopped service on this track still counts.
     */
    private boolean isCurrentTrackActive () {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches (audioService.getPlaylist ())) {
                    if (audioService.trackIndex == trackIndex) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each tick shows or hides the current time according to blinkVisible and then flips it.
     * Starting from false, the first tick hides the text and the next one shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable () {
        @Override
        public void run () {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility (View.VISIBLE);
                } else {
                    timeCurrent.setVisibility (View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    
    /**
     * Leaves the time visible after stopping, so a paused or destroyed screen does not freeze with
     * the text hidden.
     */
    private void stopBlink () {
        if (blinkTimer != null) {
            blinkTimer.stop ();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Does nothing before the time text has been looked up, since timeCurrent is filled lazily by
     * setCurrentTime.
     */
    private void startBlink () {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start ();
            timeCurrent.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; every receiver and
     * isCurrentFile reject empty URIs before comparing, so "" does not match a broadcast.
     */
    private String getCurrentFile () {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem (trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    private boolean isCurrentFile (String fromUri) {
        boolean result = false;
        if (fromUri != null && fromUri.length () > 0) {
            if (fromUri.equals (getCurrentFile ())) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * QUEUED and DOWNLOADING both count as queued; with the cache unbound the answer is false.
     */
    private boolean isQueued (String fromUri) {
        boolean result = false;
        if (audioCache != null) {
            CacheState status = audioCache.getStatus (fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Download is offered in every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. With
     * the cache unbound the answer is false, so download entries stay hidden until the cache
     * connects.
     */
    private boolean canDownload (String fromUri) {
        boolean result = false;
        if (audioCache != null) {
            CacheState state = audioCache.getStatus (fromUri);
            if (state != CacheState.QUEUED
                && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED
                && state != CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The go-to item is shown when the service plays this playlist but its current index differs
     * from the shown track. The menu is invalidated only when visibility actually changes, which
     * avoids a rebuild on every call from showTrack.
     */
    private void updateGotoTrackItem () {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible ();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlayingPlaylist ()
                    && ! (playlist != null && playlist.getCurrentIndex () == trackIndex));
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible (shouldBeVisible);
                supportInvalidateOptionsMenu ();
            }
        }
    }

    /**
     * Applies visibility rules to the download, cancel and delete options. isAudio means a remote
     * item not yet cached. Download needs isAudio and canDownload; cancel needs isAudio and a
     * DOWNLOADING state; delete needs a remote item that is cached. For example, a remote,
     * uncached episode in DOWNLOADING state shows cancel only.
     */
    private void updateMenuItems () {
        boolean invalidate = false;
        if (audioCache != null && playlist != null) {
            String fromUri = getCurrentFile ();
            AudioItem item = playlist.getItem (trackIndex);
            boolean isAudio = (item != null && item.isRemote () && ! audioCache.isCached (fromUri));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible ();
                boolean shouldBeVisible = (isAudio && canDownload (fromUri));
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible (shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible ();
                boolean shouldBeVisible = false;
                if (isAudio && audioCache != null) {
                    CacheItem.CacheState state = audioCache.getStatus (fromUri);
                    if (state == CacheState.DOWNLOADING) {
                        shouldBeVisible = true;
                    }
                }
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible (shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible ();
                // Delete is for a downloaded remote track (isAudio excludes cached ones).
                boolean shouldBeVisible = (item != null && item.isRemote () && audioCache.isCached (getCurrentFile ()));
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible (shouldBeVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible ()) {
                downloadItem.setVisible (false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible ()) {
                cancelDownloadItem.setVisible (false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible ()) {
                deleteItem.setVisible (false);
                invalidate = true;
            }
        }
        // Visibility changes are collected first so the menu is invalidated at most once per call.
        if (invalidate) {
            supportInvalidateOptionsMenu ();
        }
    }
    
    
    private void updateSeekBar () {
        // The seek bar is looked up again on every call rather than through getSeekBar.
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Two display paths: when the service is prepared and on this exact track, the bar
            // shows live duration and position; otherwise it shows the position saved in the cache
            // for this episode.
            boolean isPlaylist = (playlist != null
                && playlist.matches (audioService.getPlaylist ()));
            boolean isPlaying = (isPlaylist
                && audioService.trackIndex == trackIndex);
            if (audioService.isPrepared () && isPlaying) {
                seekBar.setMax (audioService.getDuration ());
                int seekPosition = audioService.getPosition ();
                if (seekPosition > 0) {
                    seekBar.setProgress (seekPosition);
                    setCurrentTime (TimeFormatter.formatMillis (seekPosition));
                } else {
                    seekBar.setProgress (0);
                    setCurrentTime ("0:00");
                }
                int duration = audioService.getDuration ();
                setTotalTime (duration > 0
                    ? TimeFormatter.formatMillis (duration)
                    : "0:00");
                if (audioService.isPlaying ()) {
                    // Starts the once-per-second progress refresh; it is only scheduled while the
                    // service is actually playing.
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem (trackIndex);
                }
                if (audioCache != null && item != null) {
                    int lastProgress = audioCache.getProgress (item.uri);
                    if (lastProgress > 0) {
                        // A ProgressBar's default maximum is 100, so the max is raised to at least
                        // the saved position before setting it. For example, with max 100 and a
                        // saved 90000 ms, the max becomes 90000 and the bar shows the saved spot
                        // instead of being capped at 100.
                        seekBar.setMax (Math.max (seekBar.getMax (), lastProgress));
                        seekBar.setProgress (lastProgress);
                        setCurrentTime (TimeFormatter.formatMillis (lastProgress));
                    } else {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }
                } else {
                    seekBar.setProgress (0);
                }
            }
            // The listener is replaced on each call. A user drag seeks the service only when it is
            // on this track, but the dragged position is always stored in the cache for the shown
            // file, so a later play starts from there via getSeekPosition.
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylist = (playlist != null
                            && playlist.matches (audioService.getPlaylist ()));
                        boolean isPlaying = (isPlaylist
                            && audioService.trackIndex == trackIndex);
                        if (isPlaying) {
                            // If this audio track is selected, set the position
                            audioService.seekTo (progress);
                        }
                        
                        // Update the display
                        setCurrentTime (TimeFormatter.formatMillis (progress));
                        if (audioCache != null) {
                            audioCache.setProgress (getCurrentFile (), progress);
                        }
                    }
                }
    
                @Override
                public void onStartTrackingTouch (SeekBar seekBar) {}
    
                @Override
                public void onStopTrackingTouch (SeekBar seekBar) {}
            } );
            // isPlaying is recomputed from the service's real playing flag, because the earlier
            // value only meant "service is on this track", and updateControls must show pause only
            // during actual playback.
            isPlaying = audioService.isPlaying ();
            isPlaylist = (playlist != null)
                && (playlist.matches (audioService.getPlaylist ()));
            isPlaying = (isPlaying && isPlaylist
                && (audioService.trackIndex == trackIndex));
            updateControls (isPlaying);
        }
    }

    /**
     * Runs while the service is playing or paused and moves the bar only if the service is on the
     * shown track. It reposts itself only while playing, so a pause ends the chain until
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run () {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying () || audioService.isPaused ()) {
                    boolean isPlaylist = (playlist != null
                            && playlist.matches (audioService.getPlaylist ()));
                    boolean isPlaying = (isPlaylist
                            && audioService.trackIndex == trackIndex);
                    if (isPlaying) {
                        // If this audio track is selected, get playback state
                        int seekPosition = audioService.getPosition ();
                        if (seekPosition > 0) {
                            seekBar.setProgress (seekPosition);
                            setCurrentTime (TimeFormatter.formatMillis (seekPosition));
                        } else {
                            seekBar.setProgress (0);
                            setCurrentTime ("0:00");
                        }
                    }
                    // Request another update
                    if (audioService.isPlaying ()) {
                        seekBar.postDelayed (progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles which of play and pause is visible and points the buttons container's click listener
     * at the matching action; the three views are looked up lazily.
     */
    private void updateControls (boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById (R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener (playing
                ? pauseClickListener
                : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility (playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility (playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a service state to controls, blink and status text. Playing refreshes the seek bar and
     * labels the cache state (PLAYING if the cache has none); Paused freezes the time; Stopped
     * rewinds the display to 0:00 and blinks. Preparing shows a buffering message only for a
     * remote item the cache does not hold, and an unbound cache counts as not cached.
     */
    private void updatePlaybackState (PlaybackState state) {
        updateControls (state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            updateSeekBar ();
            startBlink ();
            setStatusText (getCacheStatus (getCurrentFile (), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlink ();
            setStatusText (CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar ();
            startBlink ();
            setStatusText (getCacheStatus (getCurrentFile (), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlink ();
            if (playlist != null) {
                AudioItem curItem = playlist.getItem (trackIndex);
                if (curItem != null) {
                    if (curItem.isRemote ()) {
                        boolean isCached = false;
                        if (audioCache != null) {
                            isCached = audioCache.isCached (curItem.uri);
                        }
                        if (! isCached) {
                            // Item is not cached locally, so display buffering message
                            setStatusMessage (getString (R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * When the playlist has no item at index, trackIndex and every view stay unchanged. Otherwise
     * trackIndex is set first, since getCurrentFile and the cache lookups below read it.
     */
    private void showTrack (int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem (index);
            if (item != null) {
                trackIndex = index;
                
                String title = item.title;
                String description = item.description;
                String info = "";
                
                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units and month; an unparseable one is shown as its raw text, and an empty one
                // hides the date view.
                if (item.date != null && item.date.length () > 0) {
                    Date date = DateParser.parse (item.date);
                    Date now = new Date ();
                    if (date != null) {
                        CharSequence cs;
                        cs = DateUtils.getRelativeTimeSpanString (date.getTime (),
                                now.getTime (),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE
                                | DateUtils.FORMAT_ABBREV_MONTH);
                        info = cs.toString ();
                    } else {
                        info = item.date;
                    }
                }
                
                TextView titleView  = (TextView) findViewById (R.id.title_text);
                if (titleView != null) {
                    titleView.setText (title);
                }

                TextView trackView  = (TextView) findViewById (R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: index 0 in a 12-item playlist gives the
                    // arguments 1 and 12.
                    String trackInfo = getString (R.string.x_of_y,
                            trackIndex + 1, playlist.size ());
                    if (trackView != null) {
                        trackView.setText (trackInfo);
                        trackView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility (View.GONE);
                    }
                }
                
                TextView dateView  = (TextView) findViewById (R.id.date_text);
                if (info != null && info.length () > 0) {
                if (dateView != null) {
                        dateView.setText (info);
                        dateView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility (View.GONE);
                    }
                }

                TextView descriptionView  = (TextView) findViewById (R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText (description != null ? description : getString (R.string.no_description));
                }

                TextView artistHeadingView  = (TextView) findViewById (R.id.artist_heading);
                View artistLine = (View) findViewById (R.id.artist_line);
                TextView artistView = (TextView) findViewById (R.id.artist_text);
                String artist = "";
                if (artist != null && artist.length () > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility (View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText (artist);
                        artistView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility (View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility (View.GONE);
                    }
                }

                // Order matters here: the status text comes from the cache first, the download bar
                // is hidden unless this file is downloading, and the saved position is restored
                // before the duration sets the bar maximum.
                updateCacheState (item.uri);
                boolean isDownloading = (getCacheStatus (item.uri, CacheState.NONE)
                        == CacheState.DOWNLOADING);
                if (! isDownloading) {
                    hideDownloadProgress ();
                }
                restoreProgress (item.uri);

                // Item durations are in seconds while the bar works in milliseconds: a 300-second
                // episode gives a maximum of 300000, and a restored position of 90000 stays within
                // it.
                if (item.duration > 0) {
                    setTotalTime (TimeFormatter.formatSeconds (item.duration));
                    if (getSeekBar () != null) {
                        seekBar.setMax (item.duration * 1000);
                    }
                }

                // Refreshes both menu paths now that trackIndex points at the new episode.
                updateGotoTrackItem ();
                updateMenuItems ();
                
                // Reads the state straight from the service and applies the same per-state
                // handling as updatePlaybackState, so a screen opened mid-playback shows the right
                // controls without waiting for a broadcast.
                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying ();
                    updateControls (isPlaying);
                    PlaybackState state = audioService.getPlaybackState ();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar ();
                        startBlink ();
                        setStatusText (getCacheStatus (getCurrentFile (), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlink ();
                        setStatusText (CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar ();
                        startBlink ();
                        setStatusText (getCacheStatus (getCurrentFile (), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlink ();
                        if (playlist != null) {
                            AudioItem curItem = playlist.getItem (trackIndex);
                            if (curItem != null) {
                                if (curItem.isRemote ()) {
                                    boolean isCached = false;
                                    if (audioCache != null) {
                                        isCached = audioCache.isCached (curItem.uri);
                                    }
                                    if (! isCached) {
                                        // Item is not cached locally, so display buffering message
                                        setStatusMessage (getString (R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics ();

                new StringBuilder ("Podcast (").append (AppTitles.getTitle (
                    this, analyticsId)).append (")");
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        // Fixed label reported to the base activity's analytics.
        return "Podcast Episode";
    }

    /**
     * The time text is reset to 0:00 even when the seek bar is missing from the layout.
     */
    private void resetSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress (0);
        }
        setCurrentTime ("0:00");
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label. The field is
     * looked up lazily and cleared in onStop.
     */
    private void setStatusText (CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById (R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText ("");
            } else {
                statusText.setText (state.getLabel (this));
            }
        }
    }

    /**
     * Free text such as download progress or errors; it stays until the next setStatusText or
     * setStatusMessage call.
     */
    private void setStatusMessage (String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById (R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText (message);
        }
    }

    private void setCurrentTime (String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById (R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText (currentTime);
        }
    }

    private void setTotalTime (String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById (R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText (totalTime);
        }
    }

    /**
     * Lazy lookup shared with the progress branch of the downloader receiver.
     */
    private void hideDownloadProgress () {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility (View.GONE);
        }
    }
    
    /**
     * Handles downloader broadcasts; each branch ignores intents whose source URI is empty or not
     * the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        long progressBytes = intent.getLongExtra ("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra ("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0);
                        // With a known total, the status line shows progress of total and the bar
                        // is scaled through toProgressValue; the bar hides itself once progress
                        // reaches max. With an unknown total (0), only the byte count is shown and
                        // the bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage (TimeFormatter.formatProgress (
                                context, progressBytes, totalBytes,
                                context.getString (R.string.downloading_x_of_y_bytesize)));
                            int max = TimeFormatter.toProgressValue (totalBytes);
                            int progress = TimeFormatter.toProgressValue (progressBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax (max);
                                downloadProgress.setProgress (progress);
                                downloadProgress.setVisibility (progress < max
                                    ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage (TimeFormatter.formatBytes (
                                context, progressBytes, 
                                context.getString (R.string.downloading_x_bytesize)));
                        }
                        // The cache state may have moved on with the download, so the option
                        // visibility is recomputed.
                        updateMenuItems ();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        // A cancelled download shows the CANCELLED label and removes the bar.
                        setStatusText (CacheState.CANCELLED);
                        hideDownloadProgress ();
                        updateMenuItems ();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        String errMsg = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                        // A non-empty error message from the intent is shown in the error format;
                        // otherwise the generic ERROR label is used.
                        if (errMsg != null && errMsg.length () > 0) {
                            setStatusMessage (context.getString (R.string.error_message, errMsg));
                        } else {
                            setStatusText (CacheState.ERROR);
                        }
                        hideDownloadProgress ();
                        updateMenuItems ();
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts for state, position, track and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals (action)) {
                String stateName = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.STATE");
                // A state change is applied to this screen only when it comes from player type 2,
                // carries an item, this playlist's current index equals the shown track, and that
                // item is the playlist's current one. Any other change resets the display to idle.
                // For example, if the service moves to track 3 while track 2 is shown, track 2
                // shows 0:00, the play button and a blinking time.
                int playerType = intent.getIntExtra ("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
                boolean updateStateText = true;
                AudioItem item = intent.getParcelableExtra ("com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");
                if (playerType == 2) {
                    if (playlist != null && item != null) {
                        if (playlist.getCurrentIndex () == trackIndex) {
                            if (item.isSameAs (playlist.getCurrentItem ())) {
                                updateStateText = true;
                            } else {
                                updateStateText = false;
                            }
                        } else {
                            updateStateText = false;
                        }
                    } else {
                        updateStateText = false;
                    }
                } else {
                    // Not playing in the stream player
                    updateStateText = false;
                }
                if (updateStateText) {
                    // The state extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for any other string.
                    PlaybackState newState = PlaybackState.valueOf (stateName);
                    // Update the buttons and status text
                    updatePlaybackState (newState);
                    // Only a change to Playing can make the go-to-current-track item relevant, so
                    // it is re-evaluated then.
                    if (newState == PlaybackState.Playing) {
                        updateGotoTrackItem ();
                    }
                } else {
                    resetSeekBar ();
                    updateControls (false);
                    startBlink ();
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FILE");
                // Positions are matched by the FILE extra against the shown episode's URI and are
                // both displayed and saved, so the cache holds the resume point even if the screen
                // closes mid-playback.
                if (isCurrentFile (fromUri)) {
                    // Progress is being reported for the current file,
                    // so show it and store it in the cache entry.
                    int seekPosition = intent.getIntExtra ("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
                    if (getSeekBar () != null) {
                        seekBar.setProgress (seekPosition);
                        setCurrentTime (TimeFormatter.formatMillis (seekPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress (fromUri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                // Now playing text is not shown on this screen
            } else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals (action)) {
                // The screen follows the service to its new track only when this playlist is the
                // service's; a matching index does nothing.
                int newTrackIndex = intent.getIntExtra ("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingPlaylist ()) {
                    showTrack (newTrackIndex);
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals (action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText (CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: load, download start, completion, delete, cancel, error
     * and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals (action)) {
                String filename = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (filename != null) {
                    // Only loads of the two cache files selected in the connection callback and
                    // onStart affect this screen's menu.
                    if (filename.equals ("audio_cache.dat")
                        || filename.equals ("Podcast37000_cache.dat")) {
                        updateMenuItems ();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    // A download that just started changes which options apply, so only the menu
                    // is refreshed.
                    if (fromUri.equals (getCurrentFile ())) {
                        updateMenuItems ();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals (action)
                || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        hideDownloadProgress ();
                        updateMenuItems ();
                        // Show that the file is now cached
                        setStatusText (CacheState.DOWNLOADED);
                        if (fromUri != null) {
                            if (audioCache != null && playlist != null) {
                                // -1 marks "no live position" because the service is not on this
                                // track. In that case only the status is updated and any saved
                                // position is kept.
                                int seekPosition = -1;
                                // isCurrentTrackActive proves the service is bound before
                                // getPosition is called.
                                if (isCurrentTrackActive ()) {
                                    seekPosition = audioService.getPosition ();
                                }
                                if (seekPosition != -1) {
                                    audioCache.setProgressAndStatus (fromUri, seekPosition, CacheState.DOWNLOADED);
                                } else {
                                    audioCache.setStatus (fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        // The deleted notice stays for 4500 ms and then is replaced by the
                        // playing, paused or cache state. If the activity has stopped by then,
                        // both handles are null and only the menu refresh runs, which hides the
                        // three options.
                        setStatusMessage (context.getString (R.string.status_deleted));
                        // Revert the status message after a delay
                        if (handler != null) {
                            handler.postDelayed (new Runnable () {
                                @Override
                                public void run() {
                                    // Revert the status message back to a state message
                                    if (audioService != null) {
                                        if (audioService.isPlaying ()) {
                                            setStatusText (CacheState.PLAYING);
                                        } else if (audioService.isPaused ()) {
                                            setStatusText (CacheState.PAUSED);
                                        } else if (audioCache != null) {
                                            setStatusText (audioCache.getStatus (getCurrentFile ()));
                                        }
                                    } else if (audioCache != null) {
                                        setStatusText (audioCache.getStatus (getCurrentFile ()));
                                    }
                                    updateMenuItems ();
                                }
                            }, 4500);
                        }
                        Toast.makeText (Podcast37000_Episode.this,
                                context.getString (R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show ();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        // Same result as a downloader cancel, except the progress bar is left
                        // untouched.
                        setStatusText (CacheState.CANCELLED);
                        updateMenuItems ();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        String errMsg = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                        // Mirrors the downloader error branch without hiding the progress bar.
                        if (errMsg != null && errMsg.length () > 0) {
                            setStatusMessage (context.getString (R.string.error_message, errMsg));
                        } else {
                            setStatusText (CacheState.ERROR);
                        }
                        updateMenuItems ();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
                // Status changes are keyed by the FILE extra; the status name must be an exact
                // CacheState constant name, because valueOf throws for anything else.
                String fromUri = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.FILE");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentFile ())) {
                        String stateName = intent.getStringExtra ("com.mivorio.dev453956.app961101.extra.STATUS");
                        if (stateName != null) {
                            CacheItem.CacheState newState = CacheState.valueOf (stateName);
                            setStatusText (newState);
                            updateMenuItems ();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only positive saved positions are applied; 0 or less leaves the bar and the time untouched.
     * The max is raised first for the same reason as in updateSeekBar.
     */
    private void restoreProgress (String fromUri) {
        if (audioCache != null) {
            int lastProgress = audioCache.getProgress (fromUri);
            if (lastProgress > 0) {
                if (getSeekBar () != null) {
                    seekBar.setMax (Math.max (seekBar.getMax (), lastProgress));
                    seekBar.setProgress (lastProgress);
                    setCurrentTime (TimeFormatter.formatMillis (lastProgress));
                }
            }
        }
    }
    
    /**
     * Shows the cache's state for the file as the status line; does nothing while the cache is
     * unbound.
     */
    private void updateCacheState (String fromUri) {
        if (audioCache != null) {
            CacheItem.CacheState status = audioCache.getStatus (fromUri);
            setStatusText (status);
        }
    }


    @Override
    protected boolean isDetailActivity() {
        // Tells the base activity that this is a detail screen.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        // The window colour is left to the base activity's default handling.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        // Also used as the toolbar title set in onCreate.
        return getString (R.string.Podcast37000_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and a fixed key.
        return parentNavChecker.isReachable (this, "material");
    }

    @Override
    public String[] getParentClassNamesArray () {
        // Candidate parent activities are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView () {
        // The layout must contain the music_controls stub and the view ids looked up throughout
        // this class.
        setContentView (R.layout.audio_episode_main);
    }

    /**
     * Registered for the play, pause and buttons views in onCreate. Entries depend on cache state:
     * a remote, uncached episode gets download, cancel, stream, pause and stop; anything else gets
     * play, pause and stop. Rewind and delete can follow either. Without a bound cache or a
     * playlist, only the header is set. The numeric ids match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu (menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle (R.string.audio_context_menu_title);
        
        if (audioCache != null && playlist != null) {
            AudioItem item = playlist.getItem (trackIndex);
            if (item != null && item.isRemote () && ! audioCache.isCached (getCurrentFile ())) {
                // One or more "download" items
                if (downloadEnabled && canDownload (getCurrentFile ())) {
                    addMenuItem (menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem (menu, 12, R.string.audio_context_menu_download);
                }
                // One or more "cancel" items
                if (isQueued (getCurrentFile ())) {
                    addMenuItem (menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // One or more "stream" items
                boolean canStream = false;
                String fromUri = getCurrentFile ();
                if (audioCache != null) {
                    CacheState state = audioCache.getStatus (fromUri);
                    if (state != CacheState.STREAMING
                        && state != CacheState.DOWNLOADING
                        && state != CacheState.DOWNLOADED
                        && state != CacheState.PLAYING
                        && state != CacheState.PAUSED) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    addMenuItem (menu, 14, R.string.audio_context_menu_stream);
                }
                // Add Pause if this is active and playing
                if (isCurrentTrackActive () && audioService.isPlaying ()) {
                    addMenuItem (menu, 16, R.string.audio_context_menu_pause);
                }
                // Add Stop if this track is playing or paused
                if (isCurrentTrackActive () && (audioService.isPlaying () || audioService.isPaused ())) {
                    addMenuItem (menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    boolean isSelected = isCurrentTrackActive ();
                    // Play is offered unless this exact track is playing, so it also restarts a
                    // paused or stopped track or switches the service from another one.
                    if (! isSelected || ! audioService.isPlaying ()) {
                        // Add play menu item
                        addMenuItem (menu, 15, R.string.audio_context_menu_play);
                    }
                    // Add Pause if this is active and playing
                    if (isSelected && audioService.isPlaying ()) {
                        addMenuItem (menu, 16, R.string.audio_context_menu_pause);
                    }
                    // Add Stop if this track is playing or paused
                    if (isSelected && (audioService.isPlaying () || audioService.isPaused ())) {
                        addMenuItem (menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Add Play menu item
                    addMenuItem (menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Add Rewind menu item if this isn't stopped/0
            if (seekBar != null && seekBar.getProgress () > 0) {
                addMenuItem (menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCache.isCached (getCurrentFile ())) {
                addMenuItem (menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id already present, so building the menu from several branches cannot add an entry
     * twice.
     */
    private static void addMenuItem (ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem (itemId) == null) {
            menu.add (0, itemId, 0, stringId);
        }
    }

    /**
     * Each numeric case matches the id given to addMenuItem in onCreateContextMenu; any other item
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int itemId = item.getItemId ();
        switch (itemId) {
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (trackIndex);
                    if (audioItem != null) {
                        // The pending intent lets the cache start playback of this track once the
                        // download finishes. With the cache unbound, the same request travels as
                        // intent extras: the URI, autoplay true and the pending intent.
                        int reqCode = RequestCodes.next ();
                        PendingIntent playIntent = Podcast37000.buildPlayIntent (Podcast37000_Episode.this, playlist, trackIndex, audioItem.title, reqCode);
                        if (audioCache != null) {
                            audioCache.enqueueDownload (getCurrentFile (), false, true, playIntent);

                        } else {
                            Intent svc = new Intent ("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext (),
                                    AudioCacheService.class);
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile ());
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", playIntent);
                            startService (svc);
                        }
                        getActivityTitleForAnalytics ();
                    }
                }
                return true;
            }
            case 12 : {
                // Download
                if (audioCache != null) {
                    // Plain download: no autoplay, either through the bound cache or the DOWNLOAD
                    // intent with autoplay false.
                    audioCache.enqueueDownload (getCurrentFile (), false);
                } else {
                    Intent svc = new Intent ("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext (),
                            AudioCacheService.class);
                    svc.putExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile ());
                    svc.putExtra ("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService (svc);
                }
                return true;
            }
            case 13: {
                // Cancel download
                if (audioCache != null) {
                    // There is no intent path here, so nothing happens while the cache is unbound.
                    audioCache.cancelDownload (getCurrentFile ());
                }
                return true;
            }
            case 14: {
                // Stream
                playItem (PlayerMode.STREAM);
                getActivityTitleForAnalytics ();
                return true;
            }
            case 15: {
                // Play
                playItem (playerMode);
                getActivityTitleForAnalytics ();
                return true;
            }
            case 16: {
                // Pause playback
                if (isCurrentTrackActive ()) {
                    pausePlayback ();
                }
                return true;
            }
            case 17: {
                // Stop playback
                if (isPlayingPlaylist ()) {
                    Intent svc = new Intent ("com.mivorio.dev453956.app961101.audio.action.STOP",
                            null,
                            getApplicationContext (),
                            AudioService.class);
                    startService (svc);
                }
                return true;
            }
            case 18: {
                // Rewind
                if (isPlayingPlaylist ()) {
                    audioService.seekTo (0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem ();
                        if (currentItem != null) {
                            audioCache.setProgress (currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar () != null && isCurrentTrackActive ()) {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }
                }
                return true;
            }
            case 19: {
                // Delete
                if (audioCache != null) {
                    // Deletion result arrives as the DELETED broadcast, which updates the status
                    // line and shows a toast.
                    audioCache.deleteCached (getCurrentFile ());
                } else {
                    Intent svc = new Intent ("com.mivorio.dev453956.app961101.AudioCache.action.DELETE",
                            null,
                            getApplicationContext (),
                            AudioCacheService.class);
                    svc.putExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile ());
                    startService (svc);
                }
                return true;
            }
        }
        return super.onContextItemSelected (item);
    }

    /**
     * Returns the bar's position in milliseconds, or 0 without a bar; playItem sends it as SEEK_TO
     * so playback resumes where the bar stands.
     */
    private int getSeekPosition () {
        int position = 0;
        if (getSeekBar () != null) {
            position = seekBar.getProgress ();
        }
        return position;
    }

    /**
     * Does nothing without a playlist holding trackIndex. The playlist is handed to the service
     * and marked active before any PLAY intent, so the service starts the right list. Routing:
     * local files and assets play directly; a remote item plays its cached copy if there is one,
     * streams in STREAM mode, and otherwise is downloaded with autoplay when canDownload allows.
     */
    private void playItem (PlayerMode playMode) {
        if (playlist != null && playlist.isValidIndex (trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist (playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive (true);
            }
            AudioItem item = playlist.getItem (trackIndex);
            if (item != null) {
                if (! item.isLocalFile () && ! item.isAsset ()) {
                    if (! item.isLiveStream () && item.isRemote ()) {
                        // Remote items need the cache to check for a local copy or to queue a
                        // download, so playback stops here with a message.
                        if (audioCache == null) {
                            Toast.makeText (this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show ();
                            return;
                        }
                        if (audioCache.isCached (item.uri)) {
                            // Play the cached copy
                            Intent svc = new Intent ("com.mivorio.dev453956.app961101.audio.action.PLAY",
                                null,
                                getApplicationContext (),
                                AudioService.class);
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                            // The chosen position is saved to the cache before the service starts,
                            // so the resume point survives even if the play request fails.
                            int seekPosition = getSeekPosition ();
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress (item.uri, seekPosition);
                            // The label is STREAMING only when the service is already streaming
                            // this same file; otherwise a cached play shows PLAYING.
                            setStatusText (audioService != null
                                    && isCurrentFile (audioService.getCurrentItem ().uri)
                                    && audioService.isStreaming ()
                                    ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudioService (svc);
                            return;
                        }
                        if (playMode == PlayerMode.STREAM) {
                            // Stream the remote file
                            Intent svc = new Intent ("com.mivorio.dev453956.app961101.audio.action.PLAY",
                                null,
                                getApplicationContext (),
                                AudioService.class);
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition ();
                            svc.putExtra ("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress (item.uri, seekPosition);
                            // The reverse choice from the cached case: PLAYING only when the
                            // service is already playing this file from local storage, otherwise
                            // STREAMING.
                            setStatusText (audioService != null
                                    && isCurrentFile (audioService.getCurrentItem ().uri)
                                    && audioService.isPlayingLocal ()
                                    ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudioService (svc);
                            return;
                        }
                        // When the file is already queued, downloading or downloaded, canDownload
                        // is false and nothing happens.
                        if (canDownload (item.uri)) {
                            // Download the file and play it when done
                            String url = item.uri;
                            if (url != null && url.length () > 0) {
                                // Without external storage no download is attempted and a message
                                // is shown; a failed enqueue shows a separate message.
                                if (FileUtils.isExternalStorageAvailable ()) {
                                    audioCache.setProgress (item.uri, getSeekPosition ());
                                    // Autoplay needs the play PendingIntent: the cache starts the track through it.
                                    if (! audioCache.enqueueDownload (url, false, true, Podcast37000.buildPlayIntent (this, playlist, trackIndex, item.title, RequestCodes.next ()))) {
                                        Toast.makeText (this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show ();
                                    }
                                    return;
                                }
                                Toast.makeText (this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show ();
                            }
                        }
                    }
                } else {
                    // Local item, play it directly
                    Intent svc = new Intent ("com.mivorio.dev453956.app961101.audio.action.PLAY",
                        null,
                        getApplicationContext (),
                        AudioService.class);
                    svc.putExtra ("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra ("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition ();
                    svc.putExtra ("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);
                    // Local files do not need the cache, but the position is still stored there
                    // when it is bound.
                    if (audioCache != null) {
                        audioCache.setProgress (item.uri, seekPosition);
                    }
                    setStatusText (CacheState.PLAYING);
                    startAudioService (svc);
                }
            }
        }
    }

    /**
     * Only pauses when the service is on this exact track. The cache entry is marked PAUSED before
     * the request goes out, so any state lookup in the meantime already reads paused.
     */
    private void pausePlayback () {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches (audioService.getPlaylist ()) && audioService.trackIndex == trackIndex) {
                    // Mark the item as paused in the cache while the service works
                    if (audioCache != null) {
                        String fromUri = getCurrentFile ();
                        audioCache.setStatus (fromUri, CacheState.PAUSED);
                    }
                    // Send off the request to the service
                    Intent svc = new Intent ("com.mivorio.dev453956.app961101.audio.action.PAUSE",
                            null,
                            getApplicationContext (),
                            AudioService.class);
                    startService (svc);
                }
            }
        }
    }

    /**
     * Tap on the play button or on the buttons container while idle; uses the preferred player
     * mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick (View v) {
            playItem (playerMode);
            getActivityTitleForAnalytics ();
        }
    }

    /**
     * Tap on the pause button or on the buttons container while playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick (View v) {
            pausePlayback ();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // Local broadcasts from both services and the downloader are received through this manager
        // in onStart.
        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Podcast37000_activity_title);

        ViewStub musicControlsStub =
                (ViewStub) findViewById (R.id.music_controls);
        if (musicControlsStub != null) {
            // The episode controls are inflated into the stub; -1 is View.NO_ID, so the inflated
            // root keeps its own id from that layout.
            musicControlsStub.setLayoutResource (R.layout.episode_controls);
            musicControlsStub.setInflatedId (-1);
            View inflated = musicControlsStub.inflate ();
            if (inflated == null) {
                musicControlsStub.setVisibility (View.GONE);
            }
        }

        // Each control is registered for the context menu, so a long press opens the play,
        // download and stream choices while a tap runs the button's click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (playClickListener);
            registerForContextMenu (playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (pauseClickListener);
            registerForContextMenu (pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById (R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu (buttonsView);
        }
        if (analyticsId == -1) {
            analyticsId = AppTitles.getActivityIndex (this,
                "com.mivorio.dev453956.app961101.Podcast37000");
        }
        // Restores the shown track after recreation; onStart then calls showTrack because
        // trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt ("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack (trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent ();
            if (intent != null) {
                int index = intent.getIntExtra ("TRACK_INDEX", -1);
                playlist = Podcast37000_PlaylistManager.getLoadedPlaylist ();
                showTrack (index);
            }
        }
        // Loads the banner into the content ad container; onDelayedAdLoad repeats this when the
        // base activity asks for a later load.
        AdLoader.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
        // Play this activity using the music stream
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        
        // Passing -1 makes the tint come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor (-1);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad ();
        AdLoader.loadBanner (Podcast37000_Episode.this,
            (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    /**
     * A new intent replaces the stored one, so onStart reads its TRACK_INDEX later. The loaded
     * playlist is adopted if one exists, and a missing index keeps the current episode on screen.
     */
    @Override
    protected void onNewIntent (Intent intent) {
        if (intent != null) {
            setIntent (intent);
            Playlist p = Podcast37000_PlaylistManager.getLoadedPlaylist ();
            if (p != null) {
                playlist = p;
            }
            int index = intent.getIntExtra ("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack (index);
            }
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        // The blink timer is stopped after the base class has destroyed the activity.
        stopBlink ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
    }

    @Override
    protected void onPause () {
        super.onPause ();
    }

    /**
     * Shows the remembered track if there is one, otherwise the intent's TRACK_INDEX, and then
     * binds the services and registers the receivers.
     */
    @Override
    protected void onStart () {
        super.onStart ();
        if (playlist == null) {
            playlist = Podcast37000_PlaylistManager.getLoadedPlaylist ();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack (index);
            } else {
                Intent intent = getIntent ();
                if (intent != null) {
                    index = intent.getIntExtra ("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack (index);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode (this);
        // The audio service is only bound here; BIND_AUTO_CREATE creates it for the binding, and
        // startAudioService starts it as a running service when playback is requested.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent ("com.mivorio.dev453956.app961101.audio.action.START",
                null, getApplicationContext (), AudioService.class);
            intent.putExtra ("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. When it is already bound, the same two
        // cache files are selected again so a returning screen uses this podcast's cache file.
        if (! cacheBound && ! cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent ("com.mivorio.dev453956.app961101.AudioCache.action.START",
                null, getApplicationContext (), AudioCacheService.class);
            startService (intent);
            bindService (intent, cacheConnection, Context.BIND_IMPORTANT
                    | Context.BIND_AUTO_CREATE);
        } else {
            if (cacheBound) {
                if (audioCache != null) {
                    audioCache.preloadFile ("audio_cache.dat");
                    audioCache.setActiveFile ("Podcast37000_cache.dat");
                }
            }
        }

        // Create the broadcast intent filter
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev453956.app961101.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver ();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver (audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver (downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            filter.addAction ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            filter.addAction ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            // The receiver handles these two as well: the menu follows the cache load and a download's start.
            filter.addAction ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
            filter.addAction ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver ();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver (cacheReceiver, filter);
            }
        }

        // When the audio service has not connected yet this returns without changes; the
        // connection callback performs the real refresh.
        updateSeekBar ();
    }

    @Override
    protected void onStop () {
        super.onStop ();

        // The save is requested before unbinding, while audioCache still refers to the bound
        // service; it is null when the cache never connected.
        AudioCacheService.requestSave (this, audioCache);

        // An audio bind that is still pending is unbound too, so a connection arriving after stop
        // is not delivered to this screen.
        if (serviceBound || serviceBinding) {
            unbindService (audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService (cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver (cacheReceiver);
            cacheReceiver = null;
        }
        // Cached view references are dropped so the lazy getters look them up again after the next
        // start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed () {
        // finish() runs before the base class handles the back press.
        finish ();
        super.onBackPressed ();
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater ();
        // References to four items are kept for updateMenuItems and onPrepareOptionsMenu. When
        // sharing is enabled the share item is always shown in the toolbar with its share icon;
        // otherwise it is removed.
        inflater.inflate (R.menu.podcast_episode_options_menu, menu);
        MenuItem item;
        item =  menu.findItem (R.id.goto_current_track);
        gotoTrackItem = item;
        item =  menu.findItem (R.id.download);
        downloadItem = item;
        item =  menu.findItem (R.id.cancel_download);
        cancelDownloadItem = item;
        item =  menu.findItem (R.id.delete);
        deleteItem = item;
        if (shareEnabled) {
            item =  menu.findItem (R.id.share);
            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }
        return super.onCreateOptionsMenu (inflater, menu, true);
    }

    /**
     * Recomputes the same visibility rules as updateGotoTrackItem and updateMenuItems each time
     * the menu is prepared, and also applies downloadEnabled. Here cancel follows isQueued, so it
     * also appears for a QUEUED download.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        if (gotoTrackItem != null) {
            boolean isCurrent = false;
            // The go-to item appears when the service plays this playlist at a valid index other
            // than the shown one; for example, service on index 4 while index 2 is shown.
            if (playlist != null && audioService != null) {
                if (playlist.matches (audioService.getPlaylist ())) {
                    int index = playlist.getCurrentIndex ();
                    isCurrent = (index != -1 && index != trackIndex);
                }
            }
            gotoTrackItem.setVisible (isCurrent);
        }
        if (downloadEnabled && audioCache != null && playlist != null) {
            String url = getCurrentFile ();
            AudioItem item = playlist.getItem (trackIndex);
            boolean isAudio = (item != null
                    && item.isRemote ()
                    && ! audioCache.isCached (url));
            if (downloadItem != null) {
                boolean visible = (isAudio && canDownload (url));
                downloadItem.setVisible (visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = (isAudio && isQueued (url));
                cancelDownloadItem.setVisible (visible);
            }
            if (deleteItem != null) {
                // Delete is for a downloaded remote track (isAudio excludes cached ones).
                boolean visible = (item != null && item.isRemote () && audioCache.isCached (getCurrentFile ()));
                deleteItem.setVisible (visible);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible (false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible (false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible (false);
            }
        }
        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Intent intent;
        // Handle item selection
        int itemId = item.getItemId ();
        switch (itemId) {
            // Shows the playlist's current track. With no current index the message is
            // no_current_track, and with no playlist it is error_no_playlist.
            case R.id.goto_current_track: {
                int stringId = R.string.no_current_track;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex ();
                    if (index != -1) {
                        showTrack (index);
                        return true;
                    }
                } else {
                    stringId = R.string.error_no_playlist;
                }
                Toast.makeText (this, stringId, Toast.LENGTH_LONG).show ();
                return true;
            }
            case R.id.download: {
                if (audioCache != null) {
                    audioCache.enqueueDownload (getCurrentFile (), false);
                } else {
                    intent = new Intent ("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext (),
                            AudioCacheService.class);
                    intent.putExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile ());
                    intent.putExtra ("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService (intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload (getCurrentFile ());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteCached (getCurrentFile ());
                } else {
                    intent = new Intent ("com.mivorio.dev453956.app961101.AudioCache.action.DELETE",
                            null,
                            getApplicationContext (),
                            AudioCacheService.class);
                    intent.putExtra ("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile ());
                    startService (intent);
                }
                return true;
            }
            // Play-mode changes made in the preferences screen are picked up by the next onStart.
            case R.id.preferences: {
                intent = new Intent (this, PodcastPreferences.class);
                startActivity (intent);
                return true;
            }
            case R.id.rewind: {
                // Rewind
                if (isPlayingPlaylist ()) {
                    audioService.seekTo (0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem ();
                        if (audioItem != null) {
                            audioCache.setProgress (audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar () != null && isCurrentTrackActive ()) {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }
                }
                return true;
            }
            // The shared text is "title (artist, album, date) url", dropping the parts that are
            // absent. For example, title "Ep 5", an artist "A", no album and a parseable date give
            // "Ep 5 (A, date) url". An unparseable date is left out. If the playlist or the item is
            // missing, the activity title is used.
            case R.id.share: {
                String sendURL = "";
                String subject = getTitle ().toString ();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (trackIndex);
                    if (audioItem != null) {
                        StringBuilder sb = new StringBuilder ().append (audioItem.title);
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        int cArtist = (artist != null && artist.length () > 0) ? 1 : 0;
                        int cAlbum = (album != null && album.length () > 0) ? 1 : 0;
                        int cDate = (date != null && date.length () > 0) ? 1 : 0;
                        if (cArtist != 0 || cAlbum != 0 || cDate != 0) {
                            sb.append (" (");
                            if (cArtist != 0) {
                                sb.append (artist);
                                if (cAlbum != 0) {
                                    sb.append (", ").append (album);
                                }
                                if (cDate != 0) {
                                    Date d = DateParser.parse (date);
                                    if (d != null) {
                                        sb.append (", ").append (
                                                DateUtils.formatDateTime (this,
                                                        d.getTime (),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (cAlbum != 0) {
                                sb.append (album);
                                if (cDate != 0) {
                                    Date d = DateParser.parse (date);
                                    if (d != null) {
                                        sb.append (", ").append (
                                                DateUtils.formatDateTime (this,
                                                        d.getTime (),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (cDate != 0) {
                                Date d = DateParser.parse (date);
                                if (d != null) {
                                    sb.append (DateUtils.formatDateTime (this,
                                            d.getTime (),
                                            DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            sb.append (")");
                        }
                        sb.append (" ");
                        sb.append (audioItem.uri);
                        sendURL = sb.toString ();
                        subject = sendURL;
                    }
                }
                // The text is wrapped in the listening_to format string and sent as a plain-text
                // ACTION_SEND for any matching app.
                intent = new Intent (Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (Intent.EXTRA_TEXT,
                        getString (R.string.listening_to, subject));
                startActivity (intent);
                return true;
            }
            case R.id.stop: {
                // Stop the audio
                if (isPlayingPlaylist ()) {
                    Intent svc = new Intent ("com.mivorio.dev453956.app961101.audio.action.STOP",
                            null,
                            getApplicationContext (),
                            AudioService.class);
                    // Like the context-menu stop, this requires only that the service holds this
                    // playlist.
                    startService (svc);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
    }
    
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState (savedInstanceState);
        // Saved under the same key that onCreate reads back.
        savedInstanceState.putInt ("Track", trackIndex);
    }
    
    /**
     * A colour of -1 leaves toolbarColor and both backgrounds unchanged; the tint is passed on as
     * is, so a tint of -1 makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int color, int tint) {
        if (color != -1) {
            toolbarColor = color;
        }
        LinearLayout controls;
        if (color != -1) {
            controls = (LinearLayout) findViewById (R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor (toolbarColor);
            }
            controls = (LinearLayout) findViewById (R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor (toolbarColor);
            }
        }
        applyToolbarColor (tint);
    }

}
