/*
 * Shows one episode of a podcast playlist and drives its playback and offline download from the
 * episode screen. onStart binds AudioService for playback and AudioCacheService for the download
 * cache and saved positions, and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. The state they share is the playlist
 * and trackIndex: loadTrack fills the views for that pair, and the receivers act only on events
 * whose URI equals getCurrentFile(). Commands reach a service as a direct call when it is bound,
 * or otherwise as a start intent carrying an action and extras. After each event the status text,
 * seek bar, play/pause buttons, blinking time label and menu entries are recomputed from both
 * services' states.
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

public class Podcast36999_Episode extends MivorioActivity {
    /**
     * Gates the download entries of the context menu and the cache entries of the options menu.
     * Nothing in this class assigns it, and being static it is shared by every instance.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances and used only to answer isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Stays -1 until onCreate looks up this screen's index through AppTitles; the lookup runs only
     * while the value is still -1.
     */
    int analyticsId = -1;

    /**
     * Index into playlist of the shown episode, or -1 when none is loaded. loadTrack changes it
     * only when the playlist yields an item for the new index, and onSaveInstanceState stores it
     * under the key "Track".
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    
    /**
     * Set by audioConnection when the binder hands out the service instance, and cleared on
     * disconnect and in onStop; callers check it for null or go through a helper that does.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected received a non-null service. audioServiceBinding is
     * raised before a bind and lowered only in onStop, and onStart binds only when neither flag is
     * set.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioServiceReceiver audioReceiver;
    /**
     * Bound cache service that getStatus, isCached and getProgress are read from; while it is null
     * most cache menu entries stay hidden and status lookups fall back to NONE.
     */
    private AudioCacheService audioCacheService;
    /**
     * Raised in audioCacheConnection even when the binder yields no instance; onStop unbinds based
     * on this flag alone.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Playlist shown by this screen. It comes from Podcast36999_PlaylistManager in onStart and
     * onNewIntent, or from AudioService in audioConnection, which may swap it for the service's
     * matching instance.
     */
    private Playlist playlist;
    /**
     * Source used by the play button and the context menu's play entry; onStart overwrites this
     * STREAM default with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerMode playbackSource = PlayerMode.STREAM;

    /**
     * Created on the thread that constructs the activity; it delays the status reset that follows
     * a deletion from the cache.
     */
    private final Handler handler = new Handler();
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour applied to the play and pause icons and to the time, status, track and date texts;
     * applyToolbarColor replaces it.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Kept as single instances so updateControlButtons can switch the buttons row's click handler
     * between them.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private View buttonsView;
    /**
     * The receivers are created and registered in onStart only while these fields are null, and
     * onStop unregisters them and sets the fields back to null.
     */
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    public Podcast36999_Episode() {
    	super();
    } 

    /**
     * Inflates the controls stub, wires the play and pause buttons and registers them and the
     * buttons row for the context menu. A saved trackIndex is kept for onStart, which loads it
     * once the playlist has been fetched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Podcast36999_activity_title);

        // The stub is replaced by the episode_controls layout; an inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id it has in that layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
			View inflated = stub.inflate();  
            if (inflated == null) {
			    stub.setVisibility(View.GONE);
            }
        }
        
        // Each view is cached in its field so updateControlButtons can reuse it. Registering a
        // view for the context menu makes a long press on it open onCreateContextMenu.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        if (analyticsId == -1)
            analyticsId = AppTitles.getActivityIndex(this, "com.mivorio.dev453956.app961101.Podcast36999");
        
        // Restores the index saved by onSaveInstanceState. Because onStart then loads this index,
        // the TRACK_INDEX extra of the launching intent is not consulted after a restore.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX defaults to -1 when the extra is missing; loadTrack leaves the views
                // unchanged when the playlist has no item for the index.
                final int parsedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36999_PlaylistManager.getCurrentPlaylist();
                loadTrack(parsedTrackIndex);
            }
        }
        
    	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	// Makes the hardware volume keys adjust the music stream while this screen is in front;
    	// the -1 passed next asks applyToolbarColor for the theme's toolbar colour.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Finds the seek bar lazily; onStop clears the field, so the first use after a restart looks
     * it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache for the path's state and uses fallback when the cache service is unbound or
     * reports NONE. Example: DOWNLOADED is returned as is, while NONE with fallback PLAYING yields
     * PLAYING.
     */
    private CacheState resolveCacheState(String path, CacheState fallback) {
        CacheState state = audioCacheService != null ? audioCacheService.getStatus(path) : CacheState.NONE;
        return state != CacheState.NONE ? state : fallback;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A color of -1 means the background colour of the theme's toolbar_theme attribute is read; if
     * that attribute does not resolve (0), toolbarTint keeps its previous value. Any other value
     * becomes the tint directly. The tint then goes to the icons through SRC_IN, which paints each
     * icon's opaque pixels in the tint, and to five text views; views absent from the layout are
     * skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.readColor(ThemeUtils.getBackgroundColor(this, attr));
                toolbarTint = color;
            }
        } else {
            toolbarTint = color;
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(toolbarTint);
        }

        TextView status = findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(toolbarTint);
        }

        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(toolbarTint);
        }

        TextView track = findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(toolbarTint);
        }

        TextView date = findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(toolbarTint);
        }
    }

    /**
     * A background of -1 leaves the controls and header backgrounds unchanged. The tint is applied
     * in every case, and a tint of -1 falls back to the theme colour inside applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int tint) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tint);
    }

    /**
     * Starts the service before binding so that, as a started service, it keeps running after this
     * activity unbinds. When it is already bound the connection callback will not run again, so
     * the seek bar is refreshed here instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry in group 0 with order 0 unless an item with that id is already in the menu, so
     * repeated calls never duplicate an entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the text; any other state shows the label from CacheState.getLabel.
     * The view is looked up once and cached until onStop clears it.
     */
    private void updateStatusText(CacheState state) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown track, choosing by where its audio lives; nothing happens unless trackIndex
     * is valid for the playlist. Local files and assets play at once. A remote item that is not a
     * live stream plays from the cache when cached, streams when playerMode is STREAM, and
     * otherwise is queued for download with a PendingIntent that starts playback when the file
     * arrives. A remote live stream gets no action here.
     */
    private void playWithSource(PlayerMode playerMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist, player type 2 and the active flag before any
            // PLAY intent is sent, so its playlist is this screen's when it handles TRACK_INDEX.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                    // The seek bar's progress is in milliseconds, because loadTrack sets its max
                    // to duration times 1000; a bar at 90000 starts playback 90 seconds in, and
                    // the same value is stored as the item's progress in the cache.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPosition);
                    updateStatusText(CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);
                            // STREAMING is shown only when the service is already streaming this
                            // same file; in every other case PLAYING is shown.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAndBindAudio(intent);
                        } else {
                            if (playerMode == PlayerMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);

                                audioCacheService.setProgress(item.uri, seekPosition);
                                // PLAYING is shown when the service is already playing this file
                                // from local storage; otherwise STREAMING, since the file is not
                                // in the cache.
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocal() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAndBindAudio(intent);
                            } else {
                                // An item that the cache reports as queued, downloading,
                                // downloaded or playing is not enqueued again, and no message is
                                // shown.
                                if (isDownloadable(item.uri)) {
                                    String currentPath = item.uri;
                                    if (currentPath != null && currentPath.length() > 0) {
                                        // Downloading needs mounted external storage; without it
                                        // the user gets a toast and the stored position is left as
                                        // it was.
                                        if (FileUtils.isExternalStorageMounted()) {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());

                                            // A false return means the cache service refused the
                                            // request. The user is told, and no playback is
                                            // started. The play PendingIntent starts playback once
                                            // the file is in the cache.
                                            if (!audioCacheService.enqueueDownload(currentPath, false, true, Podcast36999.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached while the cache service is not bound yet, so a remote item
                        // cannot be checked against the cache and nothing plays.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttons row at the matching
     * listener, so a tap on the row pauses during playback and plays otherwise. Views absent from
     * the layout are skipped.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            View.OnClickListener listener;
            if (isPlaying) {
                listener = pauseListener;
            } else {
                listener = playListener;
            }
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for example
     * NONE or CANCELLED; false while the cache service is unbound.
     */
    private boolean isDownloadable(String path) {
        if (audioCacheService == null)
            return false;

        CacheState status = audioCacheService.getStatus(path);
        return status != CacheState.QUEUED 
                && status != CacheState.DOWNLOADING 
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    /**
     * Shows the playlist item at index: title, one-based position, relative date, description,
     * cache status, saved position and duration. It then syncs the menus and, when AudioService is
     * bound, the buttons, blinking and status text with the playback state. An index without an
     * item leaves trackIndex and all views unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A date that DateParser can read becomes a relative span with one-minute
                // resolution and abbreviated units and months; an unreadable date is shown as
                // written, and an empty or null one hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date origDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    
                    if (origDate != null)
                        date = DateUtils.getRelativeTimeSpanString(origDate.getTime(), currentDate.getTime(), 1 * 60 * 1000,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(); 
                    else
                        date = item.date;
                } else {
                    date = "";
                }
                
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is one-based: index 0 in a 12-item playlist is passed to x_of_y
                    // as 1 and 12.
                    String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView dateText = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }
            
                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null)
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
            
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                // The download progress bar is hidden unless the cache reports this item as
                // DOWNLOADING, since only download progress broadcasts make it visible again.
                updateCacheStatus(item.uri);
                CacheState status = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheState.NONE;
                if (status  != CacheState.DOWNLOADING)
                    hideDownloadProgress();
                
                // restoreProgress may raise the seek bar's max to the saved position; when the
                // item has a duration, the max is then set to that duration in seconds times 1000,
                // so 1800 seconds give a max of 1,800,000.
                restoreProgress(item.uri);
                
                if (item.duration > 0) {
                    String formatted = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(formatted);
                    
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                
                updateGotoMenuItem();
                updateMenuItems();
                
                // Mirrors the service's state as the broadcast receiver does: Playing refreshes
                // the bar, blinks the time and shows the cache state or PLAYING; Paused stops
                // blinking; Stopped resets the bar; Preparing shows buffering for a remote item
                // that is not in the cache.
                if (audioService != null) {
                    updateControlButtons(audioService.isPlaying());
                    
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                
                String activityTitle = getActivityTitleForAnalytics();
                String feature = "Podcast (" + AppTitles.getTitle(this, analyticsId) + ")";
            }
        }
    }

    /**
     * Handles entries 11 to 19 added by onCreateContextMenu; other ids go to the superclass. The
     * cases that end in break, namely stream, play and download-and-play with an item, reach the
     * shared tail and return true as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: // download and play
                AudioItem downloadAndPlayItem;
                if (playlist != null && (downloadAndPlayItem = playlist.getItem(trackIndex)) != null) {
                    // The PendingIntent starts this track of this playlist once the download
                    // finishes. It goes straight to the bound cache service, or as the
                    // AUTOPLAY_INTENT extra of a DOWNLOAD start intent when the service is
                    // unbound.
                    int requestCode = RequestCodes.next();
                    PendingIntent autoPlayIntent = Podcast36999.createPlayIntent(this, playlist, trackIndex, downloadAndPlayItem.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(getCurrentFile(), false, true, autoPlayIntent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }
                    break;
                }
                return true;
            case 12: // download
                // Plain download without autoplay, through the bound cache service or a DOWNLOAD
                // start intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14: // stream
                playWithSource(PlayerMode.STREAM);
                break;
            case 15: // play
                playWithSource(playbackSource);
                break;
            case 16: // pause
                // Pause is sent only when the service is on this playlist and on this track.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;
            case 17: // stop
                // Stop applies to whatever track the service plays, as long as its playlist
                // matches this one.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                // Seeks the service to 0 and clears the stored position of the playlist's current
                // item, which can differ from the shown track; the shown bar and time are reset
                // only when the shown track is the active one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * True when AudioService holds a playlist matching this one, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING; false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String path) {
        if (audioCacheService == null)
            return false;

        CacheState status = audioCacheService.getStatus(path);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }
    
    /**
     * Like isPlaylistActive, but also requires the service's trackIndex to equal the shown one.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) 
                && audioService.trackIndex == trackIndex;
    }
    
    /**
     * Null and empty URIs never match, even when no track is loaded and getCurrentFile also
     * returns an empty string.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
    }

    /**
     * The cache is marked PAUSED for the shown file before the PAUSE intent is sent; nothing
     * happens unless the service is on this playlist and this track.
     */
    private void pausePlayback() {
        boolean isActive = audioService != null && playlist != null &&
                (playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        if (isActive) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Builds the long-press menu only when the cache service is bound and a playlist exists;
     * otherwise the menu has just its header. A remote item not in the cache gets download,
     * cancel, stream, pause and stop entries as its states allow. A local or cached item gets
     * play, pause and stop. Rewind is added when the seek bar is past 0, and delete when the file
     * is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String currentFile = getCurrentFile();
                CacheState streamState;
                // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED in the cache.
                boolean allowStream = audioCacheService != null
                        && (streamState = audioCacheService.getStatus(currentFile)) != CacheState.STREAMING
                        && streamState != CacheState.DOWNLOADING
                        && streamState != CacheState.DOWNLOADED
                        && streamState != CacheState.PLAYING
                        && streamState != CacheState.PAUSED;
                if (allowStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no bound service isCurrentTrackActive is false, so play is always added and
                // isPlaying is never reached.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items whose visibility onPrepareOptionsMenu and updateMenuItems
     * change later. With showShareOption the share item is pinned to the action bar with its icon;
     * otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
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
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist's
     * current index is set and differs from the shown track, for example current 3 while showing
     * 1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActive && playlistIndex != -1 && playlistIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote, uncached and downloadable item, cancel while it is queued
        // or downloading, and delete once a remote item is cached; all three hide when downloads
        // are disabled, the cache service is unbound or there is no playlist.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isCacheable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null)
                downloadItem.setVisible(isCacheable && isDownloadable(currentFile));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(currentFile));
            if (deleteItem != null)
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Loads the playlist's current index into this screen, or tells the user that there is
            // no current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        loadTrack(playlistIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download: 
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind as the context menu's entry 18: the stored position of the
                // playlist's current item is cleared, and the shown bar is reset only for the
                // active track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            // Puts whichever of artist, album and parsed date exist in parentheses after the
            // title, then adds a space and the item's URI. For example a title Ep 5 with artist A,
            // no album and a parsable date gives "Ep 5 (A, " plus the formatted date and ")".
            // Without an item the window title is used; the result fills the listening_to string
            // of a plain-text ACTION_SEND.
            case R.id.share: {
                String shareText = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        final String artist = currentItem.artist;
                        final String album = currentItem.album;
                        final String date = currentItem.date;
                        
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            Date parsedDate;
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    details = details + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        
                        shareText = title + " " + currentItem.uri;
                        subject = shareText;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, new Object[] { subject }));
                startActivity(intent);                
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);                
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looked up once and cached; GONE also frees the space the bar took.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Runs when AudioService binds. With a playlist in hand, this screen gives it to an empty
     * service, adopts the service's matching instance, or replaces a different playlist only when
     * that one is not preparing, playing or paused, so running playback is not taken over. Without
     * a playlist, it takes the service's playlist when the player type is 2 and the playlist names
     * this activity, then loads that playlist's current track.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null instance from the binder leaves audioServiceBound false and skips the rest.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)  {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.matches(serviceList)) {
                    // From here on getCurrentIndex and getCurrentItem read the service's own
                    // playlist object.
                    playlist = serviceList;
                } else if (serviceList.state != PlaybackState.Preparing
                        && serviceList.state != PlaybackState.Playing
                        && serviceList.state != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track and holds the same item, blinking
                // stops so the time label stays visible.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast36999_Episode.this.getClass().getName();
                    // Matches either on the exact class name stored in the playlist or on this
                    // class name containing its activityName.
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the connection to the service is lost, not on unbindService, so
        // onStop resets these fields itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // audioCacheBound is raised before the null check, so onStop unbinds even when no
            // instance came back.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService == null) {
                return;
            }
            
            // Both cache indexes are loaded before any state lookup, since getStatus and isCached
            // below read from them.
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setActiveFile("Podcast36999_cache.dat");
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    updateCacheStatus(currentItem.uri);

                    // The stored position is restored only when the service is not on this track;
                    // otherwise updateSeekBar shows the live position.
                    boolean isPlaylistActive = audioService != null 
                            && playlist.matches(audioService.getPlaylist()) 
                            && audioService.trackIndex == trackIndex;
                    if (!isPlaylistActive)
                        restoreProgress(currentItem.uri);
                }
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    
    /**
     * Only a positive stored position changes the view. The max is raised to at least that
     * position so setProgress is not clamped: with a max of 100 and 90000 stored, the max becomes
     * 90000, the bar sits at its end and the time is formatted from 90000 ms.
     */
    private void restoreProgress(String path) {
        int seekPosition = audioCacheService != null ? audioCacheService.getProgress(path) : 0;
        
        if (seekPosition > 0) {
            if (getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Returns the URI of the shown item, or an empty string when there is no playlist or no item
     * at trackIndex; the broadcast handlers compare incoming URIs against this value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        
        return "";
    }

    /**
     * Progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Writes free text such as download progress or errors into the view that updateStatusText
     * uses, so the next status update overwrites it.
     */
    private void setStatusMessage(String text) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous text in place.
     */
    private void updateCacheStatus(String path) {
        if (audioCacheService != null)
            updateStatusText(audioCacheService.getStatus(path));
    }
    
    /**
     * Recomputes the visibility of the three cache items and invalidates the options menu once,
     * and only if one of them changed. Cancel is visible only while the cache reports DOWNLOADING.
     * The items are null until onCreateOptionsMenu has run, and null items are skipped.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isCacheable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                boolean visible = isCacheable && isDownloadable(currentFile);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            
            if (cancelDownloadItem != null) {
                boolean visible = isCacheable && audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            
            if (deleteItem != null) {
                boolean visible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Shows goto_current_track only when the service plays this playlist at an index other than
     * the shown one, and invalidates the menu only when the visibility changes.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() 
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (oldVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Caches the time view; startBlinking and stopBlinking use this field, so blinking can start
     * only after some time text has been written here.
     */
    private void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        
        if (currentTimeText != null)
            currentTimeText.setText(value);
    }

    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null)
            totalTimeText.setText(value);
    }

    /**
     * Refreshes the bar and time once a second while the service plays, rescheduling itself
     * through the seek bar's postDelayed. A paused service gets one more update and then the loop
     * ends. Only the shown track's position is written, so playback of another track leaves this
     * bar alone.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isActiveItem = playlist != null && playlist.matches(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;
                    if (isActiveItem) {
                        int position = audioService.getPosition();
                        // A position of zero or less resets the bar and shows 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    // Toggles the current time label on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // blinkVisible starts false, so the first tick hides the label, the next shows it, and
        // they keep alternating while the timer runs.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Leaves the label visible, whichever way the last tick left it.
     */
    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until setCurrentTime has set currentTimeText; the label starts visible and the
     * timer toggles it from there.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always looks the seek bar up again. When the prepared service is on this track, max and
     * position come from the service in milliseconds and, while it plays, progressUpdater is
     * posted to run in one second; otherwise the bar shows the cache's stored position, or 0. The
     * change listener acts only on touch: it seeks the service when it is on this track and always
     * stores the new position in the cache.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActivateItem = playlist != null && playlist.matches(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex; 
            if (audioService.isPrepared() && isActivateItem) {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        boolean isActiveItem = playlist != null && playlist.matches(audioService.getPlaylist()) 
                                && audioService.trackIndex == trackIndex;
                        if (isActiveItem)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only while the service is playing this very track.
            updateControlButtons(audioService.isPlaying() && isActivateItem);
        }
    }

    /**
     * Plays with the source read from preferences in onStart, so a tap can stream, play from the
     * cache or start a download, depending on that setting and on the cache.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithSource(playbackSource);

            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the shown playlist and track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

	/**
	 * Fetches the playlist, loads the saved or requested track, reads the default play mode, binds
	 * both services, registers the receivers and syncs the seek bar. AudioService is only bound,
	 * with BIND_AUTO_CREATE creating it if needed, while the cache service is also started so it
	 * keeps running after this activity unbinds.
	 */
	@Override
    protected void onStart() {
    	super.onStart();
    	
        if (playlist == null) {
            playlist = Podcast36999_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
            	Intent intent = getIntent();
                if (intent != null) {
                    int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (extraTrackIndex != -1)
                        loadTrack(extraTrackIndex);
                }
            }
        }
        
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are checked so that a bind still pending from an earlier request is not
        // repeated.
        if (!audioServiceBound && !audioServiceBinding) {
        	audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!audioCacheBound && !audioCacheBinding) {
        	audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setActiveFile("Podcast36999_cache.dat");
        }

        if (audioReceiver == null) {
        	IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
        	receiverFilter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	receiverFilter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {            
                localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }
        
        if (downloadReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloadReceiver = new FileDownloaderReceiver();
        	if (downloadReceiver != null) {            
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
        	IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
        	receiverFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
        	receiverFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
        	receiverFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
        	receiverFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {            
                localBroadcastManager.registerReceiver(audioCacheReceiver, receiverFilter);
            }
        }
        
        updateSeekBar();
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The playlist is refreshed when the
     * manager has one, and a TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast36999_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            int trackFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackFromIntent != -1) {
                loadTrack(trackFromIntent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// Read back in onCreate under the same key.
    	savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * Stops the blink timer so it does not keep ticking after the activity is gone.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	stopBlinking();
    }
    
    /**
     * Asks the cache service to save before the reference is cleared, then unbinds, lowers the
     * flags and unregisters the receivers. The cached status and seek bar views are dropped so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
        AudioCacheService.requestSave(this, audioCacheService);
        
        if (audioServiceBound || audioServiceBinding) {
        	unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        
        if (audioCacheBound) {
        	unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        statusText = null;
        seekBar = null;
    }

    /**
     * Follows the file downloader for the shown file only: progress updates the text, bar and
     * menus, while cancel and error reset the status, hide the bar and refresh the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0);

                    // With a known total, text and bar show progress against it and the bar hides
                    // once progress reaches max; with an unknown total only the byte count is
                    // shown.
                    if (totalBytes > 0) {
                        // Set the progress to a message when possible.
                        String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

                        // Update the progress bar when possible.
                        setStatusMessage(progress);
                        // Byte counts are converted with toProgressValue because ProgressBar takes
                        // int values.
                        int progress2 = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress2);
                            downloadProgress.setVisibility(progress2 < max ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        String progress = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progress);
                    }
                    
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                
            } else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                    // otherwise the ERROR state label is used.
                    String error = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");

                // The state applies only when the player type is 2, the playlist's current index
                // is the shown track and the broadcast item is that item; any other broadcast
                // resets the bar, shows play and starts blinking. STATE must name a PlaybackState
                // constant, since Enum.valueOf throws for anything else.
                if (playerType == 2 && playlist != null && currentItem != null 
                    && playlist.getCurrentIndex() == trackIndex
                    && currentItem.isSameAs(playlist.getCurrentItem())) {
                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    updateControlButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                        updateGotoMenuItem();
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem itemFromPlaylist = playlist.getItem(trackIndex);
                            if (itemFromPlaylist != null && itemFromPlaylist.isRemote() && (audioCacheService == null || !audioCacheService.isCached(itemFromPlaylist.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                } else {
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
                // Position updates for the shown file move the bar and time and are stored in the
                // cache, so the position survives after this screen unbinds.
                if (isCurrentFile(fromFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(fromFile, seekPosition);
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
                int changedToTrack = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", -1);
                // Reloads only on an actual change in this playlist. A missing extra arrives as -1.
                if (changedToTrack != trackIndex && isPlaylistActive()) {
                    loadTrack(changedToTrack);
                }
            } else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
                // Errors reach the status text only while the service is bound.
                if (audioService != null)
                    updateStatusText(CacheState.ERROR);
            }
		}
	}

    /**
     * Follows cache service broadcasts; except for LOADED, each one is acted on only when its URI
     * or file is the shown one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
                if (file != null) {
                    // Either of the two index files selected in onStart and in the connection
                    // callback can change what the menus show.
                    if (file.equals("audio_cache.dat") || file.equals("Podcast36999_cache.dat")) {
                        updateMenuItems();                        
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);
                    // The DOWNLOADED state is stored at the current playback position when the
                    // service is playing or paused on the shown track, and without a position
                    // otherwise.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 stands for no live position.
                        int position = -1;
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                            position = audioService.getPosition();
                        if (position != -1)
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheState.DOWNLOADED);
                        else 
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message and a toast, then after 4.5 seconds restores the status:
                // PLAYING or PAUSED from the bound service, otherwise the cache's state for the
                // shown file, followed by a menu refresh.
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                } else {
                                    if (audioCacheService != null)
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 1500 * 3); // show for 4.5 seconds
                    }
                    Toast.makeText(Podcast36999_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
            		String error = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
                if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATUS");
                    if (status != null) {
                        // STATUS must name a CacheState constant, since valueOf throws otherwise.
                        CacheState cacheState = CacheState.valueOf(status);
                        updateStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
