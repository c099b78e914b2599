/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel, delete or share it. On start it binds to AudioService for playback and
 * to AudioCacheService for download state and saved positions. It also registers three local
 * broadcast receivers whose handlers refresh the status text, seek bar, play/pause buttons and
 * download menu items for the track at trackIndex; onStop unbinds and unregisters whatever it
 * finds bound or registered. Playback and cache requests go straight to a bound service, or else
 * travel as intents through startService. Most updates apply only when this screen's playlist
 * matches the service's playlist and the service's trackIndex equals this trackIndex, and
 * positions are kept per URI in the cache service so the seek bar can be restored later.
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

public class Podcast37002_Episode extends MivorioActivity {
	
    /**
     * Static flag shared by every instance; when false, onCreateContextMenu and
     * onPrepareOptionsMenu leave out the download entries.
     */
    private static boolean downloadsAllowed = true;

	/**
	 * Shared helper, used only by isParentReachable below.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * cacheBound is set once onServiceConnected has run; cacheBinding is set in onStart before
	 * bindService, so a second onStart before the connection arrives does not bind again. onStop
	 * clears both.
	 */
	private boolean cacheBound = false;
    private boolean cacheBinding = false;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Toggled by the blinkTimer runnable on each tick; when true, the next tick makes the current
	 * time visible again.
	 */
	private boolean timeBlinking = false;
	/**
	 * Holds the toolbar swatch background from onToolbarSwatchReady and paints the controls and
	 * header with it.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcasts;
	private Playlist playlist;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * serviceBound is set by the audio connection once the service reference resolves;
	 * serviceBinding is set before each bindService call; onStop clears both and unbinds if either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * -1 means the analytics index has not been looked up yet; onCreate resolves it once.
	 */
	int analyticsId = -1;
	/**
	 * -1 means no track is shown yet. Only showTrack assigns it, and only for an index that has an
	 * item; onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	
	private boolean showShare = true;
	
	/**
	 * Mode used by the play button and the Play context item. onStart replaces it with the user's
	 * default play mode.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	
	/**
	 * Posts the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starting tint for the play and pause icons and the text views, kept until applyThemeColor
	 * replaces it.
	 */
	private int themeColor = -536870913;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast37002_activity_title);
	}

	/**
	 * Looks the seek bar up lazily and caches it; onStop nulls the field so the next call finds
	 * the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache service's state for fileName, or fallback when the service is unbound or
	 * reports NONE. For example, with fallback PLAYING, a cache state of DOWNLOADED is returned as
	 * DOWNLOADED, while NONE yields PLAYING.
	 */
	private CacheState getStatusOr(String fileName, CacheState fallback) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fileName); 
		}
		if (status != CacheState.NONE) {
			return status;
		}
		return fallback;
	}
	
	/**
	 * A color of -1 means "resolve from the toolbar theme attribute"; if that attribute resolves
	 * to 0, themeColor keeps its previous value. The resulting color then tints both play and
	 * pause icons and colors the time, status, track and date texts.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.readColor(ThemeUtils.getBackgroundColor(this, attr));
				themeColor = color;
			}
		}
		else {
			themeColor = color;
		}
		
		// Every view is null-checked because the controls come from a ViewStub that may not have
		// been inflated.
		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		
		text = findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(themeColor);
		}
	}
	
	// Audio service support
	
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Reconciles this screen's playlist with the one the service already holds, then refreshes
        // the seek bar and options menu.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	// Bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service that can come back null; in that case
            // serviceBound stays false and nothing else runs.
            audioService = (AudioService) binder.serviceReference.get();
            
            AudioService svc = audioService;
            if (svc == null) {
            	return;
            }
            
            serviceBound = true;
            // Called before the playlist is reconciled, so it compares this screen's own playlist
            // with the service's playlist.
            updateSeekBar();
            
            Playlist pl = playlist;
            
            if (pl != null) {
            	Playlist newPl = svc.getPlaylist();
            	// With a playlist already loaded here: if the service's list is the same, adopt
            	// the service's copy so indexes and state follow playback; if it is different,
            	// only take over when it is idle.
            	if (newPl != null && newPl.size() != 0) {
            		// Case 1, active playlist has items
            		if (pl.matches(newPl)) {
            			// The playlist is active, so use it
            			playlist = newPl;
            		}
            		else {
            			PlaybackState state = newPl.state;
            			// A different playlist that is preparing, playing or paused is left in
            			// place; any other state lets this screen's playlist replace it.
            			if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
            				// The current playlist is a different playlist, that isn't playing
            				// Set the active playlist to be this one
                			svc.setPlaylist(pl);
                			// The same player type value 2 that this screen sends as PLAYER_TYPE
                			// and checks in STATE_CHANGED broadcasts.
                			svc.playerType = 2;
            			} 
            		}
            	}
            	else {
            		// Case 2, active playlist is empty, so set active playlist to be this one
        			svc.setPlaylist(pl);
        			svc.playerType = 2;
            	}
            	
            	// Forces onPrepareOptionsMenu to run again so the goto-track item reflects the
            	// reconciled playlist.
            	supportInvalidateOptionsMenu();
            	
            	if (audioService != null) {
	            	// When the shown track is the service's current item and playback is paused,
	            	// the current time starts blinking just as a Paused broadcast would make it.
	            	if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
	            		AudioItem ai = playlist.getCurrentItem();
	            		if (ai != null && ai.isSameAs(audioService.getCurrentItem())) {
	            			startBlink();
	            		}
	            	}
            	}
            }
            else {
            	// See whether there *is* a current playlist
            	Playlist newPl = svc.getPlaylist();
            	// With no playlist here yet, the service's playlist is adopted only when it
            	// carries player type 2 and was made for this activity, matched either by exact
            	// class name or by activityName contained in the class name.
            	if (newPl != null && newPl.size() > 0) {
            		if (svc.getPlayerType() == 2) {
	            		// See whether the playlist is for this activity
	            		String episodeClassName = Podcast37002_Episode.this.getClass().getName();
	            		if (episodeClassName.equals(newPl.activityClassName) || episodeClassName.contains(newPl.activityName)) {
		            		// It is, so use it
		            		playlist = newPl;
		            		// Shows whichever track the service considers current.
		            		showTrack(playlist.getCurrentIndex());
	            		}
            		}
            	}
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
            audioService = null;
        }
    };	

    /**
     * When the cache service connects, loads the cache files, then refreshes the status, saved
     * position and download menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	// Bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            AudioCacheService cacheSvc = audioCacheService; 
            if (cacheSvc != null) {
            	// The shared cache file is preloaded and this screen's own file made active;
            	// onStart repeats the pair when already bound, and the LOADED receiver reacts to
            	// either name.
            	cacheSvc.preloadFile("audio_cache.dat");
            	cacheSvc.setActiveFile("Podcast37002_cache.dat");
            	
            	Playlist pl = playlist;
            	if (pl != null) {
            		AudioItem ai = pl.getItem(trackIndex);
            		if (ai != null) {
            			updateCacheStatus(ai.uri);
            			
            			// The saved position is restored unless the service is already on this
            			// track of this playlist, in which case the live position set by
            			// updateSeekBar is kept.
            			boolean updateProgress = true;
            			if (audioService != null) {
            				Playlist newPl = audioService.getPlaylist();
            				if (playlist.matches(newPl)) {
            					if (audioService.trackIndex == trackIndex) {
            						updateProgress = false;
            					}
            				}
            			}
            			if (updateProgress) {
                			restoreProgress(ai.uri);
            			}
            		}
            		// Runs whenever a playlist exists, even if the shown index has no item, so the
            		// menu items are hidden or shown consistently.
            		updateDownloadMenuItems();
            	}
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false; 
            audioCacheService = null;
        }
    };	

    // Toggles the current time display on each tick while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinking) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinking = !timeBlinking;
			}
		}
	});
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 match those added by onCreateContextMenu. Cache actions use the bound
	 * service when present and otherwise start AudioCacheService with an intent carrying the same
	 * data as extras.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11: // Download and play
			{
				Playlist pl = playlist;
				if (pl != null) {
					AudioItem ai = pl.getItem(trackIndex);
					if (ai != null) {
						// Build the Intent with the playlist info, and retrieve it as a PendingIntent
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast37002.createPlayPendingIntent(this, pl, trackIndex, ai.title, requestCode);
		
						// Tell the downloader to download, and execute the PendingIntent afterwards
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else {
			        	    // Without a bound cache service, the same download-and-autoplay
			        	    // request is sent as a DOWNLOAD intent with the URI, the autoplay flag
			        	    // and the PendingIntent as extras.
			        	    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
			        	    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
			        	    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
			        	    intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", autoplayIntent);
			        	    startService(intent);
						}
						// Leaves the switch and reaches the common return true after the analytics
						// call below.
						break;
					}
				}
			}
			// Also reached when there is no playlist or item, so the item is consumed even when
			// nothing was started.
			return true;
		case 12: // Download
			{
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentFile(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
					this.startService(intent);
				}
			}
			return true;
		// Cancel is only sent to a bound service; with no binding the choice has no effect.
		case 13: // Cancel download
			{
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			return true;
		case 14: // Stream
			// Stream forces STREAM mode regardless of the default play mode, so an uncached remote
			// track plays without downloading.
			playItem(PlayerMode.STREAM);
			break;
		case 15: // Play
			playItem(playerMode);
			break;
		case 16: // Pause
			// Pause only acts when the service is on this exact track of this playlist.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17: // Stop
			if (isPlaylistActive()) {
				// Stop is always sent as an intent to AudioService, even when the service is
				// bound.
				Intent currentIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(currentIntent);
			}
			return true;
		case 18: // Rewind
			{
				if (isPlaylistActive()) {
					// Rewind seeks the service to 0 and zeroes the saved progress of the
					// playlist's current item; the seek bar and time text are reset only when that
					// current item is the shown track.
					audioService.seekTo(0);
					AudioCacheService cacheService = audioCacheService; 
					if (cacheService != null) {
						Playlist pl = playlist;
						if (pl != null) {
							AudioItem ai = pl.getCurrentItem();
							if (ai != null) {
								cacheService.setProgress(ai.uri, 0);
							}
						}
					}
					SeekBar seek = getSeekBar(); 
					if (seek != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			return true;
		case 19: // Delete
			{
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFile());
				}
				else {
	        	    Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
	        	    intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
	        	    startService(intent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so the layout from setContentView exists before the lookups
		// below.
		super.onCreate(savedInstanceState);
		
        localBroadcasts = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast37002_activity_title);
        
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the episode controls into the stub; with View.NO_ID the inflated root keeps
            // the id from its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
            	stub.setVisibility(View.GONE);
            }
        }

        // Set onClick handler and context menu registration for controls
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(playListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        // Set the analytics id for this activity
        if (analyticsId == -1) {
        	// The analytics index is resolved only once per instance, keyed by the parent podcast
        	// activity's class name.
        	analyticsId = AppTitles.getActivityIndex(this, "com.mivorio.dev453956.app961101.Podcast37002");
        }
        
        if (savedInstanceState != null) {
            // The restored trackIndex is kept even when no playlist is loaded yet; onStart shows
            // it once the playlist is fetched from the manager.
            trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }

        // With a playlist but no restored track, the launch intent's TRACK_INDEX decides what to
        // show; a missing extra gives -1, which showTrack ignores.
        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
	        	int track = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast37002_PlaylistManager.getCurrentPlaylist();
	        	showTrack(track);
        	}
        }
		
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor to take the color from the toolbar theme until the swatch
        // arrives.
        applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		AudioCacheService cacheService = audioCacheService;
		if (cacheService != null) {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem ai = pl.getItem(trackIndex);
				// Remote tracks not yet cached get download, cancel and stream choices; local,
				// asset or already cached tracks take the other branch.
				if (ai != null && ai.isRemote() && !cacheService.isCached(getCurrentFile())) {
					if (downloadsAllowed) {
						// Download entries appear only for states other than QUEUED, DOWNLOADING,
						// DOWNLOADED and PLAYING.
						if (isDownloadable(getCurrentFile())) {
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only while the file is QUEUED or DOWNLOADING.
					if (isDownloadPending(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					boolean showStreaming = false;
					String file = getCurrentFile();
					if (audioCacheService != null) {
						CacheState state = audioCacheService.getStatus(file);
						// Streaming is offered only when the cache state is none of STREAMING,
						// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
						if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING
								&& state != CacheState.PAUSED) {
							showStreaming = true;
						}
					}
					if (showStreaming) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// Pause needs the service to be playing this exact track; Stop needs it to be
					// playing or paused on it.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (audioService == null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
					else {
						// Play is offered unless this exact track is already playing, so a paused
						// track gets Play, Stop and possibly Rewind.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				SeekBar seek = seekBar;
				// Rewind is offered only when the seek bar is past 0, using the cached field
				// rather than a fresh lookup.
				if (seek != null && seek.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete appears for any cached file, in either branch above.
				if (audioCacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the four menu items so updateGotoTrackItem and
        // updateDownloadMenuItems can toggle them without rebuilding the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

		// See whether to support sharing
		if (showShare) {
			// Enable sharing
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
	            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else {
			// Disable sharing
			menu.removeItem(R.id.share);
		}

	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override 
	public void onDelayedAdLoad() {
		// Reloads the banner after the base class's delayed ad load, into the same layout used in
		// onCreate.
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the activity's intent so later getIntent calls see the new TRACK_INDEX, then
		// reloads the playlist from the manager, keeping the old one if the manager has none.
		if (intent != null) {
			setIntent(intent);
        	Playlist pl = Podcast37002_PlaylistManager.getCurrentPlaylist();
        	if (pl != null) {
        		playlist = pl;
        	}
        	// A missing TRACK_INDEX leaves the shown track unchanged.
        	int track = intent.getIntExtra("TRACK_INDEX", -1);
        	if (track != -1) {
        		showTrack(track);
        	}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that end in break leave an intent to start below; cases that return true handle
		// the action themselves.
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.cancel_download:
			{
				if (audioCacheService != null) {
					// As in the context menu, cancel only goes to a bound cache service.
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			return true;
		case R.id.delete:
			{
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFile());
				}
				else {
	        	    Intent svc = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
	        	    svc.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
	        	    startService(svc);
				}
			}
			return true;
		case R.id.download:
			{
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentFile(), false);
				}
				else {
	        	    Intent svc = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
	        	    svc.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
	        	    svc.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
	        	    startService(svc);
				}
			}
			return true;
		case R.id.goto_current_track:
			{
				// Shows the playlist's current track. With no playlist the toast reads
				// error_no_playlist; with a playlist whose current index is -1 it reads
				// no_current_track.
				int currentTrack = -1;
				int msg = R.string.error_no_playlist;
				Playlist pl = playlist;
				if (pl != null) {
					currentTrack = pl.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					}
					msg = R.string.no_current_track;
				}
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return true;
			}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			// Same rewind steps as context item 18.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				AudioCacheService cacheService = audioCacheService; 
				if (cacheService != null) {
					Playlist pl = playlist;
					if (pl != null) {
						AudioItem ai = pl.getCurrentItem();
						if (ai != null) {
							cacheService.setProgress(ai.uri, 0);
						}
					}
				}
				SeekBar seek = getSeekBar(); 
				if (seek != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.share:
			{
				// The shared text is the listening_to string filled with title; when no item is
				// found, title stays the activity title and no URI is added.
				String text = "";
				String title = getTitle().toString();
				
				Playlist pl = playlist;
				if (pl != null) {
					AudioItem ai = pl.getItem(trackIndex);
					if (ai != null) {
						title = ai.title;
						String artist = ai.artist;
						String album = ai.album;
						String date = ai.date;
						
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						
						// Builds "title (artist, album, date) uri" from whichever parts are
						// non-empty. For example, title "Ep 5", artist "Alice", no album and a
						// parseable date give "Ep 5 (Alice, <short date>) " followed by the URI.
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									// The date is added only when DateParser can parse it,
									// formatted as an abbreviated date.
									Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += ai.uri;
						text = title;
					}
				}
				
				// A plain-text ACTION_SEND intent, started by startActivity after the switch.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			}
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				// Stop is sent only when the service holds this playlist, though the shown track
				// need not be the one playing.
				Intent currentIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(currentIntent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// MenuItem handling
		if (gotoTrackItem != null) {
			// Goto-track is visible only when the service holds this playlist, the playlist has a
			// current track, and that track differs from the one shown.
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isActive && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Applies the same visibility rules as updateDownloadMenuItems, but sets them outright
		// because the menu is about to be drawn.
		if (downloadsAllowed && audioCacheService != null && this.playlist != null) {
			String uri = getCurrentFile();
			Playlist pl = playlist;
			AudioItem ai = pl.getItem(trackIndex);
			// Download and cancel need a remote item that is not yet cached; download also needs a
			// state isDownloadable accepts, cancel a QUEUED or DOWNLOADING state.
			boolean canDownload = (ai != null && ai.isRemote() && !audioCacheService.isCached(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isDownloadPending(uri));
			}
			if (deleteItem != null) {
				// Delete is for a downloaded remote track ("canDownload" excludes cached ones).
				deleteItem.setVisible(ai != null && ai.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		}
		else {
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
		// Read back in onCreate so a recreated screen shows the same track.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Loads the playlist from the manager if none is held yet, then shows the saved trackIndex
		// or, failing that, the launch intent's TRACK_INDEX.
		Playlist pl = playlist;
		if (pl == null) {
        	pl = Podcast37002_PlaylistManager.getCurrentPlaylist();
        	if (pl != null) {
        		playlist = pl;
        	} 
		}
		if (pl != null) {
			int track = trackIndex;
			if (track != -1) {
				showTrack(track);
			}
			else {
	        	Intent intent = getIntent();
	        	if (intent != null) {
		        	track = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (track != -1) {
		        		showTrack(track);
		        	}
	        	}
			}
			
		}
	
		// Set playerMode to current default play mode
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // START audio service
        if (!serviceBound && !serviceBinding) {
        	// Set before bindService so a second onStart before the connection arrives does not
        	// bind twice.
        	serviceBinding = true;
	        Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null,
			this.getApplicationContext(), AudioService.class);
	        // Tells the service which player type is starting it; the same value 2 is set on the
	        // service elsewhere.
	        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // START cache service
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;
	        Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null,
			this.getApplicationContext(), AudioCacheService.class);
	        // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
	        // running after onStop unbinds.
	        startService(intent);
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
        	// Reload the cache files
        	AudioCacheService cacheSvc = audioCacheService; 
            if (cacheSvc != null) {
            	cacheSvc.preloadFile("audio_cache.dat");
            	cacheSvc.setActiveFile("Podcast37002_cache.dat");
            }
        }
        
        // Set up the broadcast receivers
        if (audioReceiver == null) {
        	// Receivers are created and registered only when the field is null; onStop unregisters
        	// them and nulls the fields, so each start registers a fresh set.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
        	}
        }

        if (downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
        	if (downloaderReceiver != null) {
                localBroadcasts.registerReceiver(downloaderReceiver, filter);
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
                localBroadcasts.registerReceiver(cacheReceiver, filter);
        	}
        }
        
        // Does nothing until audioService is set; the audio connection calls it again once
        // connected.
        updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs before audioCacheService is nulled below, so the save request still receives the
		// bound service.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Leaves the current time visible while the screen is not shown.
		stopBlink();
		
        if (serviceBound || serviceBinding) {
        	// clean up
        	unbindService(audioConnection);
        	serviceBound = false;
        	serviceBinding = false;
        	audioService = null;
        }
        
        if (cacheBound) {
        	// clean up
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheBinding = false;
        	audioCacheService = null;
        }
        
        if (audioReceiver != null) {
        	// clean up
        	localBroadcasts.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (downloaderReceiver != null) {
        	// clean up
        	localBroadcasts.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
        	// clean up
        	localBroadcasts.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // Nulled so the next lookups find the views again; the other cached views are kept.
        statusText = null;
        seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int overlay) {
		// A background of -1 means no swatch color, so the controls and header keep their colors;
		// the overlay goes to applyThemeColor either way, where -1 falls back to the theme.
		if (background != -1) {
			toolbarColor = background;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
            	layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
            	layout.setBackgroundColor(toolbarColor);
            }
		}
		applyThemeColor(overlay);
	}

	// ----- Audio service broadcast receiver
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");
				// Applies only when the broadcast is for player type 2, the item equals the
				// playlist's current item, and that current index is the shown track; any other
				// state change resets the seek bar, shows Play and stops blinking.
				if ((playerType == 2) && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be a PlaybackState name; Enum.valueOf throws for null
					// or an unknown name.
					updatePlayButtons(PlaybackState.valueOf(status) == PlaybackState.Playing);
					
					PlaybackState playbackState = PlaybackState.valueOf(status);
					if (playbackState == PlaybackState.Playing) {
						// Playing
						updateSeekBar();
						stopBlink();
						// Shows the cache's state for the file when it has one, such as
						// DOWNLOADED, and PLAYING otherwise.
						setStatusText(getStatusOr(getCurrentFile(), CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) {
						// Paused
						startBlink();
						setStatusText(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) {
						// Stopped
						resetSeekBar();
						stopBlink();
						setStatusText(getStatusOr(getCurrentFile(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing) {
						// While preparing, "buffering" is shown only for remote tracks that are
						// not in the cache.
						stopBlink();
					
						Playlist pl = playlist;
						if (pl != null) {
							AudioItem ai = pl.getItem(trackIndex);
							if (ai != null && ai.isRemote()) {
								boolean status2 = (audioCacheService != null && audioCacheService.isCached(ai.uri));
								if (!status2) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Only a Playing state can change whether goto-track should be visible.
					if (PlaybackState.valueOf(status) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
				// Position updates for any other file are ignored.
				boolean currentItem = isCurrentItem(fileName);
				if (currentItem) {
					// The position is in milliseconds, the same unit as the seek bar and
					// formatMillis. It is also saved per file in the cache service so it survives
					// leaving the screen.
					int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
					SeekBar seek = getSeekBar();
					if (seek != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					AudioCacheService cacheService = audioCacheService; 
					if (cacheService != null) {
						cacheService.setProgress(fileName, position);
					}
				}
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown on this screen
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
			    // A missing TRACK_INDEX extra gives -1; showTrack leaves the screen unchanged for
			    // an index with no item.
			    int track = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", -1);
			    // Follows the service when it moves to another track, but only if that track
			    // differs from the one shown and the service holds this screen's playlist.
			    if (track != trackIndex && isPlaylistActive()) {
					showTrack(track);
			    }
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
				AudioService svc = audioService;
				// The error is shown only while the audio service is bound.
				if (svc != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	// ^^^ Audio service broadcast receiver

	// ----- File downloader broadcast receiver

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					long complete = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0);
					// With a known total, shows "x of y" text and a progress bar; with total 0,
					// only the downloaded byte count is shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, complete, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through toProgressValue before becoming the bar's
						// max and progress. The bar is shown while complete is below total and
						// hidden once it reaches it, for example 1024 of 1024 bytes.
						int completeTime = TimeFormatter.toProgressValue(complete);
						int totalTime = TimeFormatter.toProgressValue(total);
						
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalTime);
							downloadProgress.setProgress(completeTime);
							downloadProgress.setVisibility(completeTime < totalTime ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatBytes(context, complete, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
					// An error message from the downloader is shown when present, otherwise the
					// generic ERROR label.
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
	
	// ^^^ File downloader broadcast receiver

	// ----- Audio cache service broadcast receiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
				// Only the two cache files opened in cacheConnection trigger a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37002_cache.dat"))) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {					
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					
					AudioCacheService cacheService = audioCacheService; 
					if (cacheService != null) {
						Playlist pl = playlist;
						if (pl != null) {
							int position = -1;
							// The live playback position is stored with the DOWNLOADED state only
							// when the service is playing this exact track; otherwise -1 keeps the
							// saved position and only the state is set.
							if (isCurrentTrackActive()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setProgressAndStatus(uri, position, CacheState.DOWNLOADED);
							}
							else {
								cacheService.setStatus(uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// The "deleted" message stays for 4500 ms, then the status is rebuilt from the
					// audio service's state or the cache state and the menu items are refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					Handler h = handler;
					if (h != null) {
						Runnable onDone = new Runnable() {
							@Override
							public void run() {
								AudioService svc = audioService;
								if (svc != null) {
									if (svc.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									}
									else if (svc.isPaused()) {
										setStatusText(CacheState.PAUSED);
									}
									else {
										AudioCacheService cacheService = audioCacheService; 
										if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
								}
								else {
									AudioCacheService cacheService = audioCacheService; 
									if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								}
								updateDownloadMenuItems();
							}
						};
						h.postDelayed(onDone, 4500);
					}
					// Posted separately from the delayed status, so the toast appears at once.
					Toast.makeText(Podcast37002_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be a CacheState name; Enum.valueOf throws
						// otherwise.
						CacheState statusValue = CacheState.valueOf(status);
						setStatusText(statusValue);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	// ^^^ Audio cache service broadcast receiver
	
	private final class PlayClickListener implements View.OnClickListener {

		@Override 
		public void onClick(View view)
		{ 
			// Plays with the default mode read in onStart.
			playItem(playerMode);

			getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener {

		@Override 
		public void onClick(View view) {
			// Pause takes effect only when this exact track is active; see pausePlayback.
			pausePlayback();
		}
	}
	
	/**
	 * True only when the service holds this playlist and sits on the shown index. For example,
	 * service index 3 with trackIndex 3 gives true, while trackIndex 4 gives false.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text such as "buffering" or download progress, instead of a state label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Hands the playlist to the service, then chooses a route. Local or asset items play at once;
	 * remote non-live items play from the cache when cached; uncached ones stream in STREAM mode
	 * or otherwise download with autoplay. Any other item gets no play request.
	 */
	private void playItem(PlayerMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Set up the playlist in the audio service
			AudioService svc = audioService;
			if (svc != null) {
				// The service is given this playlist before any route is chosen, so it takes over
				// even when no play request follows.
				svc.setPlaylist(playlist);
				svc.playerType = 2;
				svc.setPlaylistActive(true);
			}
			
			// Now, work out what to do next
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null) { 
				if (ai.isLocalFile() || ai.isAsset()) {
					// Tell audioService to play from ai.uri
					Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar's position in milliseconds, and that
					// position is saved for the file first.
					int startPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", startPos);
					AudioCacheService cacheService = audioCacheService;
					if (cacheService != null) {
						cacheService.setProgress(ai.uri, startPos);
					}
					setStatusText(CacheState.PLAYING);
					startAudioService(intent);
				} 
				else if (!ai.isLiveStream() && ai.isRemote()) {
					// ai.uri is a remote file and is streamable
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					if (audioCacheService.isCached(ai.uri)) {
						Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
								this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
						int startPos = getSeekPosition();
						intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", startPos);
						AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							cacheService.setProgress(ai.uri, startPos);
						}
						// Labelled STREAMING when the service reports streaming for this same
						// item, PLAYING otherwise.
						boolean streaming = (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming());
						setStatusText(streaming ? CacheState.STREAMING : CacheState.PLAYING);
						startAudioService(intent);
					}
					else {
						if (mode == PlayerMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null,
									this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
							int startPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", startPos);
							AudioCacheService cacheService = audioCacheService;
							if (cacheService != null) {
								cacheService.setProgress(ai.uri, startPos);
							}
							// Labelled PLAYING when the service is already playing this item from
							// a local file, STREAMING otherwise.
							boolean playing = (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocal());
							setStatusText(playing ? CacheState.PLAYING : CacheState.STREAMING);
							startAudioService(intent);
						}
						else {
							// Nothing happens when the file is already queued, downloading,
							// downloaded or playing.
							if (!isDownloadable(ai.uri)) {
								// Don't try to download
								return;
							}
							
							// Start downloading
							String fileToDownload = ai.uri; 
							if (fileToDownload != null && fileToDownload.length() > 0) {
								if (FileUtils.isExternalStorageMounted()) {
									// The current seek position is saved first, so playback after
									// the download can resume from it.
									audioCacheService.setProgress(ai.uri, getSeekPosition());
									// Autoplay needs the play PendingIntent: the cache starts the track through it.
									if (!audioCacheService.enqueueDownload(fileToDownload, false, true, Podcast37002.createPlayPendingIntent(this, playlist, trackIndex, ai.title, RequestCodes.next()))) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();	
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts the service with the request and binds if not yet bound; when already bound the seek
	 * bar is refreshed now, otherwise the connection callback does it.
	 */
	private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
        	serviceBinding = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
	        updateSeekBar();
        }
	}

	/**
	 * Returns the seek bar's progress in milliseconds, or 0 when the view is not found.
	 */
	private int getSeekPosition() {
		SeekBar seek = getSeekBar(); 
		if (seek != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item; callers
	 * check length before comparing, so an empty result never matches a broadcast.
	 */
	private String getCurrentFile() {
		Playlist pl = playlist;
		if (pl != null) {
			AudioItem ai = pl.getItem(trackIndex);
			if (ai != null) {
				return ai.uri;
			}
		}
		return "";
	}
	
	/**
	 * Adds an item in group 0 with order 0 only when its id is not already in the menu, so the
	 * same entry never appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}
	
	private void updateCacheStatus(String uri) {
		AudioCacheService cacheSvc = audioCacheService; 
        if (cacheSvc != null) {	
    		setStatusText(cacheSvc.getStatus(uri));
        }
	}

	/**
	 * Restores only a saved position above 0. The max is raised to at least that position first
	 * because SeekBar clamps progress to its max; for example, a max of 100 and a saved 250000
	 * raise the max to 250000.
	 */
	private void restoreProgress(String uri) {
		AudioCacheService cacheSvc = audioCacheService; 
        if (cacheSvc != null) {	
			int position = cacheSvc.getProgress(uri);
			if (position > 0) {
				SeekBar seek = getSeekBar();
				if (seek != null) {
					seekBar.setMax(Math.max(seekBar.getMax(), position));
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
        }
	}
	
	/**
	 * False while the cache service is unbound; otherwise true for every state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getStatus(uri);
		return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
	}

	/**
	 * False while unbound; true only for QUEUED or DOWNLOADING, states that isDownloadable
	 * rejects, so the two never both hold.
	 */
	private boolean isDownloadPending(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getStatus(uri);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}
	
    /**
     * Empty or null URIs never count as the current item.
     */
    private boolean isCurrentItem(String uri) {
    	return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
    }
	
	private void updatePlayButtons(boolean playing) {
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
        	// Tapping anywhere in the buttons area pauses while playing and plays otherwise; only
        	// one of the two buttons is visible at a time.
        	buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the item at track and makes it the current trackIndex; an index with no item leaves
	 * everything unchanged.
	 */
	private void showTrack(int track) {
		Playlist pl = playlist;
		if (pl == null) {
			return;
		}
		AudioItem ai = pl.getItem(track);
		if (ai != null) {
			trackIndex = track;
			
			String title = ai.title;
			String description = ai.description;
			String dateStr = "";

			TextView text;
			
			// Format the date
		    String date = ai.date;
		    if (date != null && date.length() > 0) {
				// A parseable date becomes a relative span such as "2 days ago" measured from now,
				// while an unparseable one is shown as given.
				Date dt = DateParser.parse(date);
				Date now = new Date();
				if (dt != null) {
					dateStr = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else {
					dateStr = date;
				}
		    }
		    
		    // Set episode title
			text = findViewById(R.id.title_text);
			if (text != null) {
				text.setText(title);
			}
			
			// Set track information correctly
			text = findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
		        // The arguments are 1-based; for example, index 0 in a 12-item playlist passes 1
		        // and 12.
		        String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		        if (text != null) {
					text.setText(s);
					text.setVisibility(View.VISIBLE);
		        }
			}
			else if (text != null) {
				text.setVisibility(View.GONE);
			}
			
			// Set date
			text = findViewById(R.id.date_text);
			if (dateStr != null && dateStr.length() > 0) {
		        if (text != null) {
		        	text.setText(dateStr);
		        	text.setVisibility(View.VISIBLE);
		        }
			}
			else if (text != null)
			{
				text.setVisibility(View.GONE);
			}
			
			// Set description
			text = findViewById(R.id.description_text);
			if (text != null) {
				// A null description shows the no_description text instead.
				text.setText(description == null ? getString(R.string.no_description) : description);
			}
						
			View emptyView = null;
			
			TextView headingText = findViewById(R.id.artist_heading);
			emptyView = findViewById(R.id.artist_line);
			text = findViewById(R.id.artist_text);
			
			if ("".length() > 0) {
				if (headingText != null) headingText.setVisibility(View.VISIBLE);
				if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText("");
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingText != null) headingText.setVisibility(View.GONE);
				if (emptyView != null) emptyView.setVisibility(View.GONE);
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			
			updateCacheStatus(ai.uri);
			
			// Update progress display
			String file = ai.uri;
			boolean downloadInProgress = false;
			if (audioCacheService != null) {
				downloadInProgress = (audioCacheService.getStatus(file) == CacheState.DOWNLOADING);
			}
			// The download bar stays visible only while this file is DOWNLOADING.
			if (!downloadInProgress) {
				hideDownloadProgress();
			}
			
			restoreProgress(ai.uri);
			
			// Duration is in seconds and the seek bar in milliseconds, so 1800 s gives a max of
			// 1,800,000. This runs after restoreProgress, so a larger max set there is replaced.
			if (ai.duration > 0) {
				setTotalTime(TimeFormatter.formatSeconds(ai.duration));
				SeekBar seek = getSeekBar();
				if (seek != null) {
					seekBar.setMax(ai.duration * 1000);
				}
			}
			
			updateGotoTrackItem();
			
			updateDownloadMenuItems();
			
			// Applies the service's overall playback state the same way the STATE_CHANGED receiver
			// does.
			if (audioService != null) {
				AudioService svc = audioService;
				updatePlayButtons(svc.isPlaying());

				PlaybackState status = audioService.getPlaybackState();
				if (status == PlaybackState.Playing) {
					updateSeekBar();
					stopBlink();
					setStatusText(getStatusOr(getCurrentFile(), CacheState.PLAYING));
				}
				else if (status == PlaybackState.Paused) {
					startBlink();
					setStatusText(CacheState.PAUSED);
				}
				else if (status == PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					setStatusText(getStatusOr(getCurrentFile(), CacheState.STOPPED));
				}
				else if (status == PlaybackState.Preparing) {
					stopBlink();
					Playlist pl2 = playlist;
					if (pl2 != null) {
						AudioItem ai2 = pl2.getItem(trackIndex);
						if (ai2 != null && ai2.isRemote() && (audioCacheService == null || !audioCacheService.isCached(ai2.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			
			String dbg = getActivityTitleForAnalytics();
			dbg = "Podcast (" + AppTitles.getTitle(this, analyticsId) + ")";
		}
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current track is not the one
	 * shown; the menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean old見える = gotoTrackItem.isVisible();
			boolean new見える = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
			if (old見える != new見える) {
				gotoTrackItem.setVisible(new見える);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the three download-related items with the same rules as onPrepareOptionsMenu,
	 * then invalidates the menu once if any of them changed.
	 */
	private void updateDownloadMenuItems() {
		boolean hasChanged = false;
		boolean new見える;
		
		if (audioCacheService != null && this.playlist != null) {
			String uri = getCurrentFile();
			Playlist pl = playlist;
			AudioItem ai = pl.getItem(trackIndex);
			boolean canDownload = (ai != null && ai.isRemote() && !audioCacheService.isCached(uri));
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				new見える = (canDownload && isDownloadable(uri));
				if (oldVisible != new見える) {
					downloadItem.setVisible(new見える);
					hasChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Queued too, as onPrepareOptionsMenu has it, so the item does not flip between the two.
				new見える = (canDownload && isDownloadPending(uri));
				if (oldVisible != new見える) {
					cancelDownloadItem.setVisible(new見える);
					hasChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				// Delete is for a downloaded remote track ("canDownload" excludes cached ones).
				new見える = (ai != null && ai.isRemote() && audioCacheService.isCached(getCurrentFile()));
				if (oldVisible != new見える) {
					deleteItem.setVisible(new見える);
					hasChanged = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				hasChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				hasChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				hasChanged = true;
			}
		}
		if (hasChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void pausePlayback() {
		// The cache records PAUSED before the PAUSE intent is sent, so the saved state is in place
		// before the service's broadcast arrives.
		if (audioService != null && playlist != null && isCurrentTrackActive()) {
			if (audioCacheService != null) {
				String uri = getCurrentFile();
				audioCacheService.setStatus(uri, CacheState.PAUSED);
			}			
			Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PAUSE", null,
					this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void resetSeekBar() {
		SeekBar bar = getSeekBar();
		
		if (bar != null) {
			bar.setProgress(0);
		}
		
		// The time text is reset even when the seek bar is not found.
		setCurrentTime("0:00");
	}
	
	private void updateSeekBar() {
		// Looks the seek bar up on every call, replacing the cached field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			AudioService svc = audioService;
			boolean isPlaylistActive = (playlist != null && playlist.matches(svc.getPlaylist()));
			boolean isCurrentTrackActive = (isPlaylistActive && svc.trackIndex == trackIndex);
			
			// With a prepared service on this track, the live duration and position are used and,
			// while playing, progressUpdater is scheduled after 1000 ms; otherwise the saved
			// position for the file is shown, or 0 when there is none.
			if (svc.isPrepared() && isCurrentTrackActive) {
				seekBar.setMax(svc.getDuration());
				int currentPos = svc.getPosition();
				String time = "0:00";
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					time = TimeFormatter.formatMillis(currentPos);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(time);
				int duration = audioService.getDuration();
				time = "0:00";
				if (duration > 0) {
					time = TimeFormatter.formatMillis(duration);
				}
				setTotalTime(time);
				if (svc.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem ai = null;
				if (playlist != null) {
					ai = playlist.getItem(trackIndex);
				}
				AudioCacheService cacheService = audioCacheService; 
        		if (cacheService != null && ai != null) {
					int position = cacheService.getProgress(ai.uri);
					String time = "0:00";
					if (position > 0) {
						seekBar.setMax(Math.max(seekBar.getMax(), position));
						seekBar.setProgress(position);
						time = TimeFormatter.formatMillis(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
        		}
				else {
					seekBar.setProgress(0);
				}
			}
			
			// The listener is installed again on each call. Only user drags are handled: they seek
			// the service when this track is active, and always update the time text and the saved
			// position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isPlaylistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
						boolean isCurrentTrackActive = (isPlaylistActive && audioService.trackIndex == trackIndex);
						if (isCurrentTrackActive) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						AudioCacheService cacheSvc = audioCacheService; 
						if (cacheSvc != null) {
							String file = getCurrentFile();
    						cacheSvc.setProgress(file, progress);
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
			
			// Play or pause is chosen by whether the service is playing this exact track.
			updatePlayButtons(svc.isPlaying() && isCurrentTrackActive);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Refreshes the position roughly once a second and reposts itself only while the service is
	 * playing, so pausing or stopping ends the chain after one more update.
	 */
	private Runnable progressUpdater = new Runnable() {	
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaylistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
				boolean isCurrentTrackActive = (isPlaylistActive && audioService.trackIndex == trackIndex);
				// Position is applied only when the service is on the shown track, but the chain
				// keeps running while any playback continues.
				if (isCurrentTrackActive) {
					int currentPos = audioService.getPosition();
					String time = "0:00";
					if (currentPos > 0) {
						seekBar.setProgress(currentPos);
						time = TimeFormatter.formatMillis(currentPos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * The timer is stopped only when the time view exists; the view is then made visible in case
	 * it was blanked mid-blink.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called by the base class to supply the layout, which must exist before onCreate looks up its
	 * views.
	 */
	@Override
	protected void setContentView() {
		// Inflate the main layout for the control
		setContentView(R.layout.audio_episode_main);
	}
}
