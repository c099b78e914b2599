/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services, an audio player and an audio cache. The playlist comes from
 * Podcast36998_PlaylistManager, and trackIndex picks the item that loadTrack draws into the title,
 * date, description, time and status views. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them again. The
 * receivers only act on broadcasts for the shown file URI, or for player type 2 on the shown
 * track, and then update the status text, seek bar, play and pause buttons and menu items. User
 * actions reach the services either by direct calls while bound or by start-service intents
 * carrying action strings and extras.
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
 * Episode detail screen; all playback state it shows is read back from AudioService and
 * AudioCacheService, so most methods first check that the matching service field is bound.
 */
public class Podcast36998_Episode extends MivorioActivity {

    /**
     * -1 means the activity index has not been looked up yet; onCreate fills it once from
     * AppTitles, and loadTrack passes it to AppTitles.getTitle.
     */
    int analyticsId = -1;

    /**
     * Gates the download entries in both the context menu and the options menu; it is private and
     * static, so its value is shared by every instance of this screen.
     */
    private static boolean downloadEnabled = true;

    // Declare the instance for the helper
    private static MivorioActivity.ActivityHelper activityHelper;

    // Declare the instance variables
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop, so code
     * that runs between binds has to allow for null.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected from the binder's reference and cleared on
     * disconnect and in onStop.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * True from the moment bindService is called for the audio service until onStop; together with
     * audioBound it keeps onStart from binding twice while the connection is still pending.
     */
    private boolean audioBinding;
    /**
     * True only after the audio connection has delivered a non-null service; onStop unbinds when
     * either this flag or audioBinding is set.
     */
    private boolean audioBound;
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Flipped by each tick of blinkTimer to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Index of the shown item in playlist; -1 means no track is shown yet. It is changed only by
     * loadTrack for a valid item and by the restored instance state.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Replaced in every onStart by the preferred play mode; the play button and context entry 15
     * use it, while entry 14 always streams.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The four option items below are captured in onCreateOptionsMenu and stay null until the menu
     * is inflated, which is why each update method checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looks up the seek bar on first use.
     * @return the seek bar, or <code>null</code> if the layout has none.
     */
    private SeekBar getSeekBar() {
        // onStop sets seekBar to null, so after a restart the view is looked up again here instead
        // of reusing the old reference.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    //
    // Define the class PlayClickListener
    //
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Plays the shown track with the preferred mode; startPlayback decides between local
            // play, streaming and download.
            startPlayback(playerMode);
            String activityTitle = getActivityTitleForAnalytics();
        }
    } // End of PlayClickListener

    private PlayClickListener playClickListener = new PlayClickListener();

    //
    // Define the class PauseClickListener
    //
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // pausePlayback only acts when the audio service is on the shown track, so a tap while
            // another track plays does nothing.
            pausePlayback();
        }
    } // End of PauseClickListener

    private PauseClickListener pauseClickListener = new PauseClickListener();

    //
    // Define the class  AudioServiceReceiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the audio service's state, position, track and error broadcasts; every branch
         * compares the broadcast with the shown track before touching the views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);

                AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");
                // Player type 2 is the value this screen writes into the service, so broadcasts
                // from another player type, another track or an item that differs from the
                // playlist's current item fall to the else branch and reset the controls to the
                // idle look.
                if (playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {

                    // Enum.valueOf throws when the state extra is missing or does not name a
                    // PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updateControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startBlink();
                        String uri = getCurrentFileUri();
                        // A known cache status wins over the default; for example a downloaded
                        // file that starts playing shows DOWNLOADED, while a file with status NONE
                        // shows PLAYING.
                        CacheItem.CacheState cacheState = stateOrDefault(uri, CacheItem.CacheState.PLAYING);
                        setStatusState(cacheState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Stopping the blink leaves the current time steadily visible while
                        // paused.
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String uri = getCurrentFileUri();
                        CacheItem.CacheState cacheState = stateOrDefault(uri, CacheItem.CacheState.STOPPED);
                        setStatusState(cacheState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing a remote file that is not in the cache means the service is
                        // buffering from the network, so that message replaces the status; a
                        // cached or local file keeps its previous status.
                        startBlink();
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isRemote() == true &&
                                    (cacheService == null || cacheService.isCached(item2.uri) == false)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to-track item depends on which track the playlist marks as current,
                    // which only settles once playback is running.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Another track or player is active, so this page shows position zero, the
                    // play button and a blinking time.
                    resetSeekBar();
                    updateControls(false);
                    startBlink();
                }

            } else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates carry the file URI, so only updates for the shown file move the
                // seek bar.
                String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The position is in milliseconds, the same unit as the seek bar maximum
                        // set in loadTrack and refreshProgress.
                        seekBar.setProgress(position);
                        String positionString = TimeFormatter.formatMillis(position);
                        setCurrentTime(positionString);
                    }
                    if (cacheService != null) {
                        // Storing the position in the cache service lets restoreDownloadProgress
                        // and refreshProgress put the seek bar back there after the screen is
                        // reopened.
                        cacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 is the fallback when the broadcast carries no index; isPlayingTrack only
                // checks that the service's playlist matches this one.
                int trackIndexNew = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", -1);
                // A broadcast for the track already shown does not trigger a reload, which avoids
                // redrawing the same page. Only changes on this playlist are shown.
                if (trackIndexNew != trackIndex && isPlayingTrack() == true)
                {
                    loadTrack(trackIndexNew);
                }

            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
                // The error state is only shown while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    } // End of AudioServiceReceiver

    //
    // Define the class FileDownloaderReceiver
    //
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Follows the file downloader's progress, cancel and error broadcasts for the shown file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                // Broadcasts without a source URI are ignored, and because getCurrentFileUri
                // returns an empty string when no item is shown, no broadcast can match an empty
                // page.
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentFileUri();
                    if (fromUri.equals(currentUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the size is unknown, so only the byte count is shown;
                        // with a known size the bar is shown while bytes are still missing and
                        // hidden once progress reaches the total, for example 5 of 5 megabytes.
                        if (total > 0) {
                            String message = TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);

                            // ProgressBar takes ints, so both byte counts go through the same
                            // toProgressValue before use.
                            int progressValue = TimeFormatter.toProgressValue(progress);
                            int maxValue = TimeFormatter.toProgressValue(total);
                            // The progress bar is looked up lazily and the reference is kept for
                            // later updates and for hideDownloadProgress.
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxValue);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = TimeFormatter.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }
                        // A running download changes which of download, cancel and delete may be
                        // offered, so the options items are rechecked.
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentFileUri();
                    if (fromUri.equals(currentUri)) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        // A cancelled or failed download leaves no progress to show, so the bar is
                        // hidden and the menu items are rechecked.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentFileUri();
                    if (fromUri.equals(currentUri)) {
                        String error = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // A message from the downloader is shown inside the error string;
                            // without one the generic error label of the cache state is used.
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    //
    // Define the class  AudioCacheServiceReceiver
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the status text and menu items in step with the cache service's load, download,
         * delete, cancel, error and status broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                // Only the two cache files this screen preloads and activates in cacheConnection
                // affect its menu items.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36998_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fromUri.equals(currentFileUri)) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fromUri.equals(currentFileUri)) {
                        // A finished download, or a file found already cached, ends the progress
                        // display and turns download into delete in the menus.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        if (fromUri != null && cacheService != null && playlist != null) {
                            // -1 stands for "no playback position known", which is the case unless
                            // the audio service is on this track.
                            int currentPosition = -1;
                            // The position is read from the audio service only while it plays this
                            // exact track; otherwise the position already stored in the cache is
                            // left alone.
                            if (isCurrentTrackActive() == true) {
                                currentPosition = audioService.getPosition();
                            }

                            if (currentPosition != -1) {
                                // With a known position both position and status are written, so a
                                // file that finished downloading during playback resumes at the
                                // same spot.
                                cacheService.setProgressAndStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fromUri.equals(currentFileUri)) {
                        // The deleted message is shown first, and the delayed task below replaces
                        // it with the real state after 4500 milliseconds.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After the pause the status comes from playback when the
                                    // service is playing or paused, otherwise from the cache
                                    // status of the file shown at that moment, which may differ
                                    // from the deleted one.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                CacheItem.CacheState state = cacheService.getStatus(getCurrentFileUri());
                                                setStatusState(state);
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            CacheItem.CacheState state = cacheService.getStatus(getCurrentFileUri());
                                            setStatusState(state);
                                        }
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        String message = context.getString(R.string.downloaded_file_deleted);
                        // The toast is shown right away, independent of the delayed status restore
                        // above.
                        Toast.makeText(Podcast36998_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fromUri.equals(currentFileUri)) {
                        // The cache service cancelled a download of the shown file, so the status
                        // and menu items reflect that.
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fromUri.equals(currentFileUri)) {
                        String error = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the file under the FILE extra rather than FROM_URI.
                String file = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
                if (file != null && file.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (file.equals(currentFileUri)) {
                        String statusString = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATUS");
                        if (statusString != null) {
                            // Enum.valueOf throws when the status string does not name a
                            // CacheState constant; a null string is skipped by the check above.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                            setStatusState(state);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    //
    // Define the service connection for the audio service
    //
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Connects this screen with the audio service and reconciles their playlists before the
        // first progress refresh takes effect.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; when it yields null the method returns
            // without marking the service as bound.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // Now that the service is known, the seek bar and buttons can show its real position
            // and state.
            refreshProgress();

            if (playlist != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service without a playlist gets this one, tagged as player type 2 so its
                // broadcasts are accepted by AudioServiceReceiver.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.matches(playlist2) == true) {
                    playlist = playlist2;
                } else {
                    // A different playlist is replaced only while the service is not preparing,
                    // playing or paused, so other playback is not cut off by opening this screen.
                    if (playlist2.state != AudioService.PlaybackState.Preparing &&
                            playlist2.state != AudioService.PlaybackState.Playing &&
                            playlist2.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Playlist ownership may have changed, so the go-to-track, download, cancel and
                // delete items are recomputed in onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the time stops blinking and stays
                // visible.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {

                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it is a player type 2 list that names this activity class, then shows its
                // current track.
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        // And the playlist class name matches this class
                        String className2 = Podcast36998_Episode.this.getClass().getName();
                        if (className2.equals(playlist2.activityClassName) ||
                                className2.contains(playlist2.activityName)) {
                            playlist = playlist2;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // The service went away without an unbind; the flags are reset so the next onStart binds
        // again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    //
    // Define the service connection for the audio cache service
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connects this screen with the cache service and restores the status, saved position and
        // menu items of the shown track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // The shared cache file is preloaded and this podcast's file is made active;
                // onStart repeats both calls when the service is already bound.
                cacheService.preloadFile("audio_cache.dat");
                cacheService.setActiveFile("Podcast36998_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.uri);
                        boolean forCurrentTrack = false;
                        // When the audio service plays this very track, refreshProgress and
                        // progressUpdater own the seek bar, so the saved position is only restored
                        // for other tracks.
                        if (audioService != null && playlist.matches(audioService.getPlaylist()) == true &&
                                audioService.trackIndex == trackIndex) {
                            forCurrentTrack = true;
                        }

                        if (forCurrentTrack == false) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    // The download, cancel and delete items depend on cache data that is only now
                    // available.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Toggles the current time view between visible and invisible on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Declare the instance for the handler
    private final Handler handler = new Handler();

    //
    // Define the Runnable progressUpdater
    //
    private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 milliseconds while the service plays, rescheduling itself through
        // seekBar.postDelayed; once paused it updates once and stops, and refreshProgress starts
        // it again.
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = false;
                // The seek bar only follows the service when the service plays this playlist at
                // the shown index.
                if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                    isCurrentTrack = true;
                }

                if (isCurrentTrack == true) {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows the fixed text 0:00 instead of a formatted
                    // time.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String timeDisplay = TimeFormatter.formatMillis(position);
                        setCurrentTime(timeDisplay);
                    } else {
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
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // The layout holds the music_controls stub inflated in onCreate and the text views looked
        // up lazily elsewhere.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for the base activity.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Read by several actions into a local value that is not used further here.
        return getString(R.string.Podcast36998_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background swatch color, in which case the controls keep their background
        // and only the tint below is applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }

        }
        // A foreground of -1 makes applyTintColor fall back to the toolbar theme color.
        applyTintColor(fgColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check for the parent screen to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are given by class name in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers are registered with this local manager in onStart and unregistered
        // with it in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36998_activity_title);

        // The music_controls stub is replaced by the episode controls layout; if that yields no
        // view the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause get click listeners, and all three control views open the playback
        // context menu on a long press.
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

        // The index is looked up only once per instance, keyed by the podcast activity class name.
        if (analyticsId == -1) {
            analyticsId = AppTitles.getActivityIndex(Podcast36998_Episode.this, "com.mivorio.dev453956.app961101.Podcast36998");
        }

        // Remember the track index
        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex so onStart, which fetches the playlist,
            // loads that track rather than the one in the intent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // An index of -1 from the intent leaves getItem without a valid item, and loadTrack then
        // changes nothing.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36998_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The controls are tinted with the theme color until onToolbarSwatchReady supplies a
        // swatch color.
        applyTintColor(-1);
    }

    /**
     * Loads the track, binds to the audio and cache services and registers the receivers.
     */
    @Override
    protected void onStart() {
        // Fetches the playlist, loads the track, binds both services and registers the receivers
        // each time the screen becomes visible.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast36998_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A saved or previously loaded index wins over the intent extra; with neither, the
            // page stays empty.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start so a changed preference applies when returning from the preferences
        // screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags false means neither bound nor pending; the START action and player type 2
        // extra reach the service with the bind, and BIND_AUTO_CREATE creates the service if
        // needed.
        if (audioBound == false && audioBinding == false) {
            audioBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (cacheBound == false && cacheBinding == false) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound == true && cacheService != null) {
            cacheService.preloadFile("audio_cache.dat");
            cacheService.setActiveFile("Podcast36998_cache.dat");
        }

        // Receivers are created only when null and onStop clears them, so each start registers
        // each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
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

        // The filter includes DOWNLOADED, while FileDownloaderReceiver reacts to PROGRESS,
        // CANCELLED and ERROR.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            // The receiver handles LOADED and DOWNLOADING too.
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Binding is asynchronous, so this refresh only has effect with a service from an earlier
        // bind; otherwise onServiceConnected refreshes again.
        refreshProgress();
    }

    /**
     * Unbinds from the connections and receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Requested before unbinding so the statuses and positions written during this visit are
        // saved.
        AudioCacheService.requestSave(this, cacheService);

        // audioBinding is included so a bind that has not connected yet is also undone.
        if (audioBound == true || audioBinding == true) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound == true) {
            // Only a connected cache binding is unbound here; the started service itself keeps
            // running.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Each receiver is unregistered and nulled, which lets the next onStart register a new
        // one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling the cached views forces fresh lookups after the screen is shown again.
        statusView = null;
        seekBar = null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer so it does not keep toggling the time view of a finished screen.
        stopBlink();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the track index so we can initialize properly in onCreate
        outState.putInt("Track", trackIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the playback and download context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds a menu with ids 11 to 19, which onContextItemSelected maps back to download,
        // cancel, stream, play, pause, stop, rewind and delete actions.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without both a bound cache service and a playlist the menu holds only its header.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote file not yet cached; for example a QUEUED file gets
            // cancel and stream but not download, while a file with status NONE gets both download
            // entries and stream.
            if (item != null && item.isRemote() == true && cacheService.isCached(getCurrentFileUri()) == false) {
                if (downloadEnabled == true && canDownload(getCurrentFileUri()) == true) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentFileUri()) == true) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFileUri();
                CacheItem.CacheState state = stateOrDefault(uri, CacheItem.CacheState.NONE);
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED) {

                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and stop are only offered while the service is on the shown track, pause
                // only while playing and stop while playing or paused.
                if (isCurrentTrackActive() == true && audioService.isPlaying() == true) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (isCurrentTrackActive() == false || audioService.isPlaying() == false) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // For a local, cached or missing item, play appears unless the shown track is
                    // the one playing, in which case pause appears.
                    if (isCurrentTrackActive() == false || audioService.isPlaying() == false) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() == true && audioService.isPlaying() == true) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs a seek bar position above zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for a file the cache service holds, whichever branch ran above.
            if (cacheService.isCached(getCurrentFileUri()) == true) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Invoked when a menu item is selected.
     *
     * @param item the menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play: the play PendingIntent gets a fresh request code from
            // RequestCodes.next so it is not merged with one created earlier.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestId = RequestCodes.next();
                        String title = audioItem.title;
                        PendingIntent intent = Podcast36998.buildPlayPendingIntent(Podcast36998_Episode.this,
                                playlist, trackIndex, title, requestId);
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentFileUri(), false, true, intent);
                        } else {
                            // Without a bound cache service the same download is sent as a
                            // DOWNLOAD intent, with the autoplay flag and the PendingIntent as
                            // extras.
                            Intent downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }

                        String activityTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (cacheService != null) {
                    // Plain download without autoplay; the unbound path sends AUTOPLAY false.
                    cacheService.enqueueDownload(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case 13: {
                if (cacheService != null) {
                    // Cancelling needs the bound service; there is no intent fallback here.
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case 14: {
                // Streams even when the preferred mode is download.
                startPlayback(PlayerMode.STREAM);
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                startPlayback(playerMode);
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // pausePlayback repeats the same track check before sending PAUSE.
                if (isCurrentTrackActive() == true) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop is sent whenever the service plays this playlist, whichever track is shown.
                if (isPlayingTrack() == true) {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                if (isPlayingTrack() == true) {
                    // The service seeks to 0 and the stored position of the playlist's current
                    // item, the one actually playing, is reset; the seek bar is only reset if that
                    // item is the shown one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive() == true) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (cacheService != null) {
                    // Deleting through the service or a DELETE intent leads to the DELETED
                    // broadcast handled by AudioCacheServiceReceiver.
                    cacheService.deleteCached(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            }
        }

        // Other ids go to the base activity.
        return super.onContextItemSelected(item);
    }

    private void setTotalTime(String timeDisplay) {
        // Both time views are looked up lazily and then kept, like the other lazily found views.
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeDisplay);
        }
    }

    private void setCurrentTime(String timeDisplay) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeDisplay);

        }
    }

    /**
     * Switches to the playlist and track given by a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent so later getIntent calls in onStart see the new
        // TRACK_INDEX; the old playlist is kept when the manager has none.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist2 = Podcast36998_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null) {
                playlist = playlist2;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // Without an index the shown track stays unchanged.
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Gets the current file URI.
     *
     * @return the file URI.
     */
    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex, for example
        // while trackIndex is -1.
        String fileUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUri = item.uri;
            }
        }
        return fileUri;
    }

    private boolean isCurrentFile(String uri) {
        // Null and empty URIs never count as the shown file, so an empty page never matches a
        // broadcast.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Queued or downloading counts as queued; with no cache service the answer is false.
     */
    private boolean isQueued(String url) {
        boolean queued = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(url);
            return queued = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        }
        return queued;
    }

    /**
     * False without a cache service; otherwise true for every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR or STREAMING allow a new download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(url);
        boolean canDownload = (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
        return canDownload;
    }

    /**
     * Shows the given track together with its cache and playback state.
     */
    private void loadTrack(int index) {
        // An index without an item leaves trackIndex and every view unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parseable date becomes a relative span against now with minute resolution,
                    // for example an item from two days ago shows an abbreviated two days ago
                    // phrase; an unparseable date is shown as the raw string.
                    Date itemDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (itemDate != null) {
                        CharSequence dateSequence = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                        date = dateSequence.toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView view = findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }
                view = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is shown one-based: trackIndex 0 in a 12-item playlist passes 1
                    // and 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null) {
                        view.setText(trackText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (view != null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = findViewById(R.id.description_text);
                if (view != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // empty.
                    view.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView label = findViewById(R.id.artist_heading);
                View rule = findViewById(R.id.artist_line);
                TextView value = findViewById(R.id.artist_text);
                // The heading, rule and value are shown only for a non-empty artist string, so
                // with the empty string set here all three views are hidden.
                String artist = "";
                if (artist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(artist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // The status text first shows the cache status of the new track, before the
                // playback state may override it further down.
                updateCacheState(item.uri);

                String uri = item.uri;
                CacheItem.CacheState state = stateOrDefault(uri, CacheItem.CacheState.NONE);
                // A progress bar left from another track is hidden unless this file is
                // downloading, in which case the next PROGRESS broadcast updates it.
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreDownloadProgress(item.uri);

                // Duration is in seconds and the seek bar counts milliseconds: 1800 seconds gives
                // a total of 30:00 and a maximum of 1,800,000. A duration of 0 leaves the previous
                // maximum and total time in place.
                if (item.duration > 0) {
                    String totalTime = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(totalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoTrackItem();

                updateCacheMenuItems();

                if (audioService != null) {
                    // The buttons follow whether the service is playing at all, and the status
                    // follows the same mapping as the STATE_CHANGED broadcast.
                    updateControls(audioService.isPlaying());

                    AudioService.PlaybackState state2 = audioService.getPlaybackState();
                    if (state2 == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startBlink();
                        String uri2 = getCurrentFileUri();
                        CacheItem.CacheState cacheState = stateOrDefault(uri2, CacheItem.CacheState.PLAYING);
                        setStatusState(cacheState);
                    } else if (state2 == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state2 == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String uri2 = getCurrentFileUri();
                        CacheItem.CacheState cacheState = stateOrDefault(uri2, CacheItem.CacheState.STOPPED);
                        setStatusState(cacheState);
                    } else if (state2 == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isRemote() == true &&
                                    (cacheService == null || cacheService.isCached(item2.uri) == false)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String activityTitle = getActivityTitleForAnalytics();
                String podcastTitle = "Podcast (" + AppTitles.getTitle(Podcast36998_Episode.this, analyticsId) + ")";
            }
        }
    }

    private boolean isCurrentTrackActive() {
        // True only when the bound service plays this playlist at the shown index.
        return audioService != null && playlist != null && playlist.matches(
                audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private void restoreDownloadProgress(String url) {
        // Restores the position the cache service stored for the file, raising the maximum so it
        // fits; for example a maximum of 0 and a saved 90000 give a maximum of 90000.
        if (cacheService != null) {
            int position = cacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), position));
                seekBar.setProgress(position);
                String timeDisplay = TimeFormatter.formatMillis(position);
                setCurrentTime(timeDisplay);
            }
        }
    }

    private boolean isPlayingTrack() {
        // Only compares playlists, so it is true while any track of this playlist is active in the
        // service.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Updates the visibility of the download, cancel and delete menu items.
     */
    private void updateCacheMenuItems() {
        // Visibility is changed only where it differs, and the menu is invalidated once at the
        // end; this check does not consult downloadEnabled.
        boolean needRefresh = false;
        if (cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are only candidates for a remote file that is not yet cached.
            boolean cacheVisible = item != null && item.isRemote() == true && cacheService.isCached(fileUri) == false;
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = cacheVisible && canDownload(fileUri);
                if (visible != show) {
                    downloadItem.setVisible(show);
                    needRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // The same rule as onPrepareOptionsMenu, so the item does not flip while QUEUED.
                boolean show = cacheVisible && isQueued(fileUri);
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    needRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is for a cached file ("cacheVisible" excludes cached ones).
                boolean show = item != null && cacheService.isCached(getCurrentFileUri());
                if (visible != show) {
                    deleteItem.setVisible(show);
                    needRefresh = true;
                }
            }
        } else {
            // Without a cache service or playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible() == true) {
                downloadItem.setVisible(false);
                needRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible() == true) {
                cancelDownloadItem.setVisible(false);
                needRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible() == true) {
                deleteItem.setVisible(false);
                needRefresh = true;
            }
        }
        if (needRefresh == true) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // Shown when the service plays this playlist but the playlist's current index differs
            // from the shown one, for example track 4 playing while track 2 is shown.
            boolean show = (audioService != null && trackIndex != -1 && isPlayingTrack() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex));
            if (visible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the music controls.
     */
    private void updateControls(boolean isPlaying) {
        // Swaps play and pause and points the whole buttons view at the matching click listener,
        // so a tap anywhere on it toggles playback.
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
            buttonsView.setOnClickListener(isPlaying == true ?
                    pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying == true ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying == true ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the status message.
     * @param message the message to display.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Sets the current audio state
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY leave the status line empty; every other state shows its label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }


    /**
     * Hides the progress bar, looking it up first if needed.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a cache service, leaving the previous status text.
     */
    private void updateCacheState(String fileUri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(fileUri);
            setStatusState(state);
        }

    }

    /**
     * NONE is treated as unknown: status NONE with default PLAYING gives PLAYING, status
     * DOWNLOADED gives DOWNLOADED, and an unbound cache service always yields the default.
     */
    private CacheItem.CacheState stateOrDefault(String url, CacheItem.CacheState defaultState) {
            CacheItem.CacheState state = CacheItem.CacheState.NONE;
            if (cacheService != null) {
                state = cacheService.getStatus(url);
            }
            if (state != CacheItem.CacheState.NONE) {
                return state;
            }
            return defaultState;
        }

    private void startBlink() {
        // The timer only starts once the time view has been looked up; the view is made visible so
        // each blink begins from a shown state.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        // The time view is left visible so stopping never freezes it in the hidden phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the playback position.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Moves the seek bar and time text back to the start without touching the service or
            // the stored position.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
        // Skips an id already present in the menu; new items go into Menu.NONE with order 0.
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, 0, titleResId);
        }
    }

    /**
     * Refresh the progress bar on the UI during playback.
     */
    private void refreshProgress() {
        // The seek bar is always looked up again here, then filled from the service when it is
        // prepared on the shown track, else from the cache's saved position.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = false;
            if (playlist != null && playlist.matches(audioService.getPlaylist()) == true &&
                    audioService.trackIndex == trackIndex) {
                isCurrentTrack = true;
            }

            if (audioService.isPrepared() && isCurrentTrack == true) {
                // Duration and position come from the service in milliseconds; the updater is only
                // started while playing.
                int max = audioService.getDuration();
                seekBar.setMax(max);
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String timeDisplay = TimeFormatter.formatMillis(position);
                    setCurrentTime(timeDisplay);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // The service is elsewhere, so the saved position from the cache is shown instead,
                // raising the maximum when needed.
                if (cacheService != null && item != null) {
                    int position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), position));
                        seekBar.setProgress(position);
                        String timeDisplay = TimeFormatter.formatMillis(position);
                        setCurrentTime(timeDisplay);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is set each time; a drag seeks the service only on the shown track but
            // always stores the position, so the next play starts there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser == true && audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) == true &&
                                audioService.trackIndex == trackIndex) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack == true) {
                            audioService.seekTo(position);
                        }
                        String timeDisplay = TimeFormatter.formatMillis(position);
                        setCurrentTime(timeDisplay);
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), position);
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

            // The pause button is shown only when the service plays the shown track.
            boolean playing = false;
            if (audioService.isPlaying() && isCurrentTrack) {
                playing = true;
            }
            updateControls(playing);
        }
    }

    
    private void startAndBind(Intent intent) {
        // The play intent goes to the service with startService; when not yet bound the connection
        // callback refreshes progress, otherwise it is refreshed right away.
        startService(intent);
        if (audioBound == false) {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    /**
     * Start playback of the current track.
     */
    private void startPlayback(PlayerMode mode) {
        // Hands this playlist to a bound service first so the PLAY intent's track index refers to
        // it.
        if (playlist != null && playlist.isValidIndex(trackIndex) == true) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play directly from the seek bar position; for example a
                // seek bar at 120000 sends SEEK_TO 120000 and stores that position.
                if (item.isLocalFile() == true || item.isAsset() == true) {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, position);

                    }
                    setStatusState(CacheItem.CacheState.PLAYING);

                    startAndBind(intent);
                } else if (item.isLiveStream() == false && item.isRemote() == true) {
                    // Every remote path needs the cache service, so without it only an error toast
                    // is shown.
                    if (cacheService == null) {
                        String message = getString(R.string.error_unable_to_access_cache);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (cacheService.isCached(item.uri) == true) {
                        Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", position);

                        cacheService.setProgress(item.uri, position);

                        // A cached file normally shows PLAYING; STREAMING is shown only while the
                        // service still streams this file.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) == true && audioService.isStreaming() == true) {
                            setStatusState(CacheItem.CacheState.STREAMING);
                        } else {
                            setStatusState(CacheItem.CacheState.PLAYING);
                        }

                        startAndBind(intent);
                    } else if (mode == PlayerMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", position);

                        cacheService.setProgress(item.uri, position);

                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) == true && audioService.isPlayingLocal() == true) {
                            setStatusState(CacheItem.CacheState.PLAYING);
                        } else {
                            setStatusState(CacheItem.CacheState.STREAMING);
                        }

                        startAndBind(intent);
                    } else if (canDownload(item.uri) == true) {

                        String url = item.uri;

                        if (url != null && url.length() > 0) {
                            // Without mounted external storage nothing is queued and a toast
                            // explains why.
                            if (FileUtils.isExternalStorageMounted()) {
                                int position = getSeekPosition();
                                cacheService.setProgress(item.uri, position);

                                // Autoplay needs the play PendingIntent; the download is played through it.
                                if (cacheService.enqueueDownload(url, false, true, Podcast36998.buildPlayPendingIntent(this,
                                        playlist, trackIndex, item.title, RequestCodes.next())) == false) {
                                    String message = getString(R.string.error_unable_to_start_download);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String message = getString(R.string.error_external_storage_not_available);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the seekbar position.
     *
     * @return the position in milliseconds.
     */
    private int getSeekPosition() {
        // Returns 0 when there is no seek bar.
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void pausePlayback() {
        // Only acts when the service plays the shown track; the cache status is set to PAUSED
        // before the PAUSE action is sent.
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                String uri = getCurrentFileUri();
                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Tints the controls; -1 takes the title color of the toolbar theme.
     */
    private void applyTintColor(int fgColor) {
        // When the theme attribute is not found, tintColor keeps its previous value, which starts
        // as the field's initial value.
        if (fgColor == -1) {
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                tintColor = ThemeUtils.readColor(ThemeUtils.getBackgroundColor(this, styleId));
            }
        } else {
            tintColor = fgColor;
        }

        // The same tint goes to the play and pause icons and to the time, status, track and date
        // texts.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Default tint until applyTintColor resolves one.
     */
    private int tintColor = 0xdfffffff;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four item references kept here are the ones later shown or hidden by
        // onPrepareOptionsMenu, updateCacheMenuItems and updateGotoTrackItem.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Sharing keeps its item in the action bar with a share icon; otherwise the item is
        // removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev453956.app961101.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Invoked before a menu item is displayed.
     * @param menu the menu.
     * @return <code>true</code> to display the menu, <code>false</code> to suppress it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track needs matching playlists and a current index other than -1 and the shown
        // one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentList && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items also depend on downloadEnabled; otherwise the same rules as
        // updateCacheMenuItems decide each item.
        if (downloadEnabled == true && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheVisible = item != null && item.isRemote() == true && cacheService.isCached(fileUri) == false;
            if (downloadItem != null) {
                downloadItem.setVisible(cacheVisible && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(cacheVisible && isQueued(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && cacheService.isCached(getCurrentFileUri()));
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

    /**
     * Invoked when a menu item is selected.
     *
     * @param item the menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that handle themselves return true; preferences and share only fill intent and
        // break to the startActivity call at the end.
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                int index = -1;
                if (playlist != null) {
                    // Shows the playlist's current track, or a toast when the playlist has none or
                    // is missing.
                    index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        String message = getString(R.string.no_current_track);
                        Toast.makeText(Podcast36998_Episode.this, message, Toast.LENGTH_LONG).show();

                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Podcast36998_Episode.this, message, Toast.LENGTH_LONG).show();
                }
                return true;

            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.stop: {
                // As with the context menu, stop only needs this playlist to be active in the
                // service.
                if (isPlayingTrack() == true) {
                    Intent stopIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.rewind: {
                // Same rewind as context entry 18.
                if (isPlayingTrack() == true) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive() == true) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // Builds "title (artist, album, date) URI" from the fields present; for example artist
            // A, album B and a parseable date D give "T (A, B, D) U", only album B gives "T (B)
            // U", and without an item the screen title is used.
            case R.id.share: {
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean shareArtist = false;
                        boolean shareAlbum = false;
                        boolean shareDate = false;
                        if (artist != null && artist.length() > 0) {
                            shareArtist = true;
                        }
                        if (album != null && album.length() > 0) {
                            shareAlbum = true;
                        }
                        if (pubDate != null && pubDate.length() > 0) {
                            shareDate = true;
                        }
                        if (shareArtist == true || shareAlbum == true || shareDate == true) {
                            text += " (";
                            if (shareArtist == true) {
                                text += artist;
                                if (shareAlbum == true) {
                                    text += ", " + album;
                                }
                                if (shareDate) {
                                    Date dateObject = DateParser.parse(pubDate);
                                    if (dateObject != null) {
                                        String displayDate = DateUtils.formatDateTime(this, dateObject.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", " + displayDate;
                                    }
                                }
                            } else {
                                if (shareAlbum) {
                                    text += album;
                                    if (shareDate) {
                                        Date dateObject = DateParser.parse(pubDate);
                                        if (dateObject != null) {
                                            String displayDate = DateUtils.formatDateTime(this, dateObject.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                            text += ", " + displayDate;
                                        }
                                    }
                                }
                            }
                            // Only the date is known
                            if (shareDate == true && shareArtist == false && shareAlbum == false) {
                                Date dateObject = DateParser.parse(pubDate);
                                if (dateObject != null) {
                                    String displayDate = DateUtils.formatDateTime(this, dateObject.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    text += displayDate;
                                }
                            }
                            text += ")";
                        }
                        // The file URI always follows after a space, with or without the part in
                        // parentheses.
                        text += " ";
                        text += audioItem.uri;
                    } else {
                        text = title;
                    }
                } else {
                    text = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is wrapped in the listening_to string and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the screen before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner again when a delayed ad load is signalled.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    static {
        // Runs once when the class is loaded, so isParentReachable always finds a helper.
        activityHelper = new MivorioActivity.ActivityHelper();
    }

}
