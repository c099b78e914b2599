/*
 * Shows one podcast episode from a playlist and controls its playback through two bound services:
 * an audio player service and an audio cache service. onStart picks the playlist and track, binds
 * both services and registers three local broadcast receivers. The service connections and the
 * receivers then keep the seek bar, the status text, the play and pause buttons and the menu items
 * in step with the services. onStop unbinds the services and unregisters the receivers. The fields
 * playlist, trackIndex, audioService and audioCacheService are shared by all of this code, and
 * they are checked for null before use because the services connect asynchronously. User actions
 * either call a bound service directly or, when the cache service is not bound, start it with an
 * action intent.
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

public class Podcast36997_Episode extends MivorioActivity {

	/**
	 * Holds -1 until onCreate looks up this podcast's index in AppTitles by the podcast class
	 * name.
	 */
	int podcastId = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	/**
	 * Static, so it is shared by every instance. It gates the Download items in the context menu
	 * and the options menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Posts the delayed status restore that follows a cache deletion broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Index of the shown episode in playlist, or -1 when no episode is shown. It is saved under
	 * "Track" across recreation. The code compares it with audioService.trackIndex to tell whether
	 * the service is on this episode.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * The mode used by the play button and the Play context item. It is reloaded from
	 * PodcastPreferences on every onStart.
	 */
	private PlayerMode playerSource = PlayerMode.STREAM;

	private Playlist playlist = null;

	/**
	 * Set in onCreateOptionsMenu and null before that. This is why every updater checks these menu
	 * items for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Toggles the visibility of the current time text on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped only after it has been applied, so successive ticks
				// alternate between visible and invisible.
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * A non-null receiver field means the receiver is registered. onStop unregisters each receiver
	 * and nulls its field, so the next onStart registers it again.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Set before bindService so that a second onStart does not bind again while the connection is
	 * still pending. onServiceConnected sets serviceBound only after it gets a non-null service.
	 * onStop clears both flags.
	 */
	private boolean serviceBindRequested;
	private AudioService audioService;
	private boolean serviceBound;

	/**
	 * Plays the same role as serviceBindRequested, but for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private int toolbarColor;
	/**
	 * Used to tint the controls. applyAccentColor replaces it with a color given by the toolbar or
	 * read from the theme.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Records which visibility the next blink tick applies to the current time text.
	 */
	private boolean statusBlinkVisible;

	/**
	 * Static, so one helper is shared by all instances. isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Guards against duplicate ids, because super.onCreateContextMenu may already have added an
	 * item with the same id. Items are added with no group and no order.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResourceId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36997_activity_title);
	}

	/**
	 * Looks the seek bar up lazily and caches it. onStop nulls the field, so the next call finds
	 * the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache service's status wins unless it is NONE. An unbound service also counts as NONE.
	 * For example, DOWNLOADED returns DOWNLOADED, while NONE or an unbound service returns
	 * defaultState.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
		if (state != CacheItem.CacheState.NONE)
			return state;
		return defaultState;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A color of -1 means the color is read from the toolbar theme attribute. If that attribute
	 * resolves to 0, accentColor keeps its previous value, which is 0xDFFFFFFF on the first call.
	 * The color then tints the play and pause icons with SRC_IN and colors five text views. Views
	 * missing from the layout are skipped.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int tt = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (tt != 0) {
				int bg = ThemeUtils.getBackgroundColor(this, tt);
				color = ThemeUtils.readColor(bg);
				accentColor = color;
			}
		} else
			accentColor = color;
		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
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
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		// A primaryColor of -1 means no swatch is available, so the backgrounds stay as the layout
		// sets them. bodyTextColor is passed on unchanged, so a -1 there also falls back to the
		// theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);

			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyAccentColor(bodyTextColor);
	}

	@Override
	public void onBackPressed() {
		// Calls finish before super.onBackPressed, so the activity is finishing when the default
		// back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * startService delivers the PLAY intent on every call. bindService is called only when the
	 * service is not yet bound. When it is already bound, onServiceConnected will not fire again,
	 * so the UI is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * The status text is looked up lazily, like the other views. STOPPED and READY clear the text,
	 * and every other state shows its own label.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * The bar hides itself once progress reaches max. For example, 50 of 100 stays visible and 100
	 * of 100 sets it GONE.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a playback state broadcast to the UI. Playing refreshes the seek bar, which also
	 * schedules the progress updater. Paused stops the blink, leaving the time visible. Stopped
	 * resets the bar to 0:00. Preparing shows "buffering" only for a remote item that the cache
	 * does not hold. showTrack repeats this mapping for the service's current state.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState state) {
		setControlsPlaying(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updatePlaybackUi();
			startBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem queuedAudioItem = playlist.getItem(trackIndex);
				if (queuedAudioItem != null && queuedAudioItem.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isCached(queuedAudioItem.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the url, the cache service and the playlist are all present.
	 * isCurrentTrackActive also confirms that audioService is non-null before getPosition is
	 * called on it.
	 */
	private void saveCacheState(String url, CacheItem.CacheState state) {
		if (url != null && audioCacheService != null && playlist != null) {
			// Unless the service is on this track there is no position (-1), so only the state is saved.
			int seekPos = isCurrentTrackActive() ? audioService.getPosition() : -1;
			if (seekPos != -1)
				audioCacheService.setProgressAndStatus(url, seekPos, state);
			else
				audioCacheService.setStatus(url, state);
		}
	}

	/**
	 * Picks one of four paths for the item at trackIndex. A local file or asset is played
	 * directly. For a remote item that is not a live stream, a cached copy is played, otherwise
	 * STREAM mode streams the item, and any other mode enqueues a download with autoplay. A live
	 * stream or an invalid index does nothing. Each play path stores the seek bar position as
	 * cache progress before sending PLAY, so playback resumes from where the bar stands.
	 */
	private void startPlayback(PlayerMode mode) {
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
			// Make sure our playlist is the active playlist in the audio service before we begin playback
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				// The same player type value 2 goes out in the PLAYER_TYPE extra. The
				// STATE_CHANGED receiver and onServiceConnected check for it.
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}

			AudioItem audioItem = currentPlaylist.getItem(trackIndex);
			if (audioItem == null) {
				return;
			}

			if (audioItem.isLocalFile() || audioItem.isAsset()) {
				Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(),
						AudioService.class);
				intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
				// Seek bar progress is in milliseconds, and it is 0 when the bar is not found.
				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
				if (audioCacheService != null)
					audioCacheService.setProgress(audioItem.uri, seekTo);
				setStatusState(CacheItem.CacheState.PLAYING);
				startAndBindService(intent);
			} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
				// Is item cached?
				AudioCacheService cacheService = audioCacheService;
				// Remote items cannot be played without the cache service, because both the cached
				// and the uncached paths consult it.
				if (cacheService == null) {
					Toast.makeText(Podcast36997_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
						.show();
					return;
				}
				if (cacheService.isCached(audioItem.uri)) {
					// Playing from cache
					Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
					cacheService.setProgress(audioItem.uri, seekTo);
					// Shows STREAMING when the service is already streaming this same file, and
					// PLAYING otherwise.
					setStatusState(
							audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				} else {
					if (mode == PlayerMode.STREAM) {
						// Pass along the starting seek position if we're streaming
						Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(),
								AudioService.class);
						intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(audioItem.uri, seekTo);
						// The reverse of the cached case above: it shows PLAYING only when the
						// service is already playing this file locally, and STREAMING otherwise.
						setStatusState(
								audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()
										? CacheItem.CacheState.PLAYING
										: CacheItem.CacheState.STREAMING);
						startAndBindService(intent);
					} else if (isDownloadable(audioItem.uri)) {
						String path = audioItem.uri;
						if (path != null && path.length() > 0) {
							// Downloads need external storage, so without it the user gets a toast
							// and nothing is queued.
							if (FileUtils.isExternalStorageMounted()) {
								audioCacheService.setProgress(audioItem.uri, getSeekPosition());

								// Autoplay: the cache service plays the download only through a play
								// PendingIntent, as the context-menu Download and play item (case 11) passes.
								if (!audioCacheService.enqueueDownload(path, false, true, Podcast36997.buildPlayIntent(Podcast36997_Episode.this, currentPlaylist, trackIndex, audioItem.title, RequestCodes.next()))) {
									Toast.makeText(Podcast36997_Episode.this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Podcast36997_Episode.this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Set initial layout
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	/**
	 * Handles the play button. It is also attached to the buttons container while playback is not
	 * running.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playerSource);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Inflates the episode controls into their stub and wires the play button, the pause button
	 * and the buttons container. All three open the same context menu on a long press.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listen for broadcasts from the service
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36997_activity_title);
		ViewStub ms = findViewById(R.id.music_controls);
		if (ms != null) {
			ms.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id from the episode_controls layout instead
			// of taking an id from the stub.
			ms.setInflatedId(ViewStub.NO_ID);

			View view = ms.inflate();
			if (view == null) {
				// Hide the stub if we couldn't inflate it
				ms.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
			podcastId = AppTitles.getActivityIndex(this, "com.mivorio.dev453956.app961101.Podcast36997");

		// Restore the state
		if (savedInstanceState != null) {
			// The restored index is shown later by onStart, which calls showTrack whenever
			// trackIndex is not -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			// Show the selected episode
			Intent intent = getIntent();
			if (intent != null) {
				int initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36997_PlaylistManager.getCurrentPlaylist();

				showTrack(initialTrack);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up color schemes
		applyAccentColor(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so that no tick touches the views after the activity is destroyed.
		stopBlink();
	}

	/**
	 * Returns true only for a non-empty path that exactly equals the shown episode's uri. Null, an
	 * empty path and a mismatch all return false.
	 */
	private boolean isCurrentFile(String path) {
		if (path == null || path.length() <= 0)
			return false;

		String currentFile = getCurrentFile();
		if (!path.equals(currentFile))
			return false;

		return true;
	}

	/**
	 * Returns an empty string instead of null when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		String currentFile = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				currentFile = audioItem.uri;
			}
		}

		return currentFile;
	}

	/**
	 * Does nothing while the cache service is unbound. Otherwise it shows the cached state of the
	 * given file.
	 */
	private void updateCacheStatus(String currentFile) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(currentFile);
			setStatusState(cacheState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replaces the stored intent, so that later getIntent calls read the new TRACK_INDEX.
			// The current playlist is kept if the manager returns null. An index of -1 leaves the
			// shown episode unchanged.
			setIntent(intent);

			Playlist newPlaylist = Podcast36997_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			int initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (initialTrack != -1)
				showTrack(initialTrack);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back when the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Builds the items from the current state, using ids 11 to 19. Without a bound cache service
	 * and a playlist, only the header is set. A remote, uncached episode can offer download,
	 * cancel, stream, pause and stop. Any other episode can offer play, pause and stop. Rewind
	 * needs seek progress above zero, and Delete needs a cached file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		AudioCacheService cacheService = audioCacheService;
		if (cacheService != null) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentFile())) {
					if (downloadEnabled && isDownloadable(getCurrentFile())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile()))
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

					String url = getCurrentFile();
					boolean showStream = false;
					AudioCacheService audioCacheService = this.audioCacheService;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(url);
						// Stream is offered unless the cache state is one of the five active or
						// finished states listed. For example, QUEUED or NONE still shows Stream.
						showStream = state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING
								&& state != CacheItem.CacheState.PAUSED;
					}
					if (showStream)
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				} else {
					if (audioService == null) {
						// With no service, isCurrentTrackActive is false, so Play is added without
						// evaluating audioService.isPlaying().
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
					} else {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying())
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				// Reads the field directly, without the lazy lookup. It is null after onStop until
				// something looks the bar up again.
				SeekBar seekBar = this.seekBar;
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isCached(getCurrentFile()))
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * True when the bound service is playing a list that matches this page's playlist, regardless
	 * of which track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Adds the index check to isPlaylistActive. The class uses this as the guard before reading
	 * the service's position or its play state for the shown episode.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		// Cases that break fall through to the analytics call and return true. Cases that return
		// skip that call.
		switch (item.getItemId()) {
			case 14:
				startPlayback(PlayerMode.STREAM);
				break;

			case 15:
				startPlayback(playerSource);
				break;

			case 16:
				// Pause playback
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			case 17:
				// Stop playback
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				// Rewind to the beginning of the track
				if (isPlaylistActive()) {
					// The service seeks to 0, but the saved progress that is reset belongs to the
					// playlist's current item, not necessarily the shown one. The seek bar is
					// reset only when the service is on this episode.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 11: {
				if (playlist == null)
					return true;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;

				// Download and then play the current item after download completes
				int requestCode = RequestCodes.next();
				PendingIntent pendingIntent = Podcast36997.buildPlayIntent(Podcast36997_Episode.this, playlist, trackIndex,
					audioItem.title, requestCode);

				// When the cache service is unbound, the same request is sent as a DOWNLOAD intent
				// carrying the AUTOPLAY flag and the PendingIntent as extras.
				if (audioCacheService != null)
					audioCacheService.enqueueDownload(getCurrentFile(), false, true, pendingIntent);
				else {
					intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				break;
			}

			case 12:
				// Download the current item
				if (audioCacheService != null)
					audioCacheService.enqueueDownload(getCurrentFile(), false);
				else {
					intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				// Cancel the download for the current item if the current item is downloading
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;

			case 19:
				// Delete the file associated with the current track
				if (audioCacheService != null)
					audioCacheService.deleteCached(getCurrentFile());
				else {
					intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Caches the download, cancel, delete and go-to-track items for the updaters. Share is
		// pinned to the action bar with its icon when enabled, and removed from the menu
		// otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track is shown only when this playlist is the service's playlist, it has a current
		// index, and that index is not the shown episode. For example, the service on track 3
		// while the page shows track 5 makes it visible.
		if (goToCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToCurrentTrackItem.setVisible(false);
			} else {
				boolean isInPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean isPlaylistTrack = currentTrack != trackIndex;
				goToCurrentTrackItem.setVisible(isInPlaylist && currentTrack != -1 && isPlaylistTrack);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// True only for a remote item that is not in the cache. A local item, a cached item or
			// a missing item gives false.
			boolean isAudioStreamable = audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(url) ? false
				: true;

			if (downloadItem != null)
				downloadItem.setVisible(isAudioStreamable && isDownloadable(url));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isAudioStreamable && isQueuedOrDownloading(url));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFile())); // cached items are never "streamable", so Delete rests on isCached alone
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
		Intent intent = null;
		// The preferences and share cases break to the startActivity call below with the intent
		// they built. Every other case returns on its own.
		switch (item.getItemId()) {
			case R.id.download:
				// Download the current item
				if (audioCacheService != null)
					audioCacheService.enqueueDownload(getCurrentFile(), false);
				else {
					intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				// Cancel the download for the current item if the current item is downloading
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;

			case R.id.delete:
				// Delete the file associated with the current track
				if (audioCacheService != null)
					audioCacheService.deleteCached(getCurrentFile());
				else {
					intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.goto_current_track: {
				Playlist currentPlaylist = playlist;
				int msgId;
				int selectedTrack;
				if (currentPlaylist != null) {
					// Jumps to the playlist's current index. When the playlist has no current
					// track, or the page has no playlist, a toast explains why instead.
					selectedTrack = currentPlaylist.getCurrentIndex();
					if (selectedTrack != -1)
					{
						showTrack(selectedTrack);
						return true;
					}
					else
						msgId = R.string.no_current_track;
				} else
					msgId = R.string.error_no_playlist;
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.share: {
				String fileName = "";
				// Falls back to the activity title when there is no playlist or no item at
				// trackIndex.
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String itemTitle = audioItem.title;
						String itemArtist = audioItem.artist;
						String itemAlbum = audioItem.album;
						String itemDate = audioItem.date;

						boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
						boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
						boolean hasDate = itemDate != null && itemDate.length() > 0;

						// Append the available details in parentheses after the title
						if (hasArtist || hasAlbum || hasDate) {
							String details = itemTitle + " (";
							if (hasArtist) {
								details += itemArtist;
								if (hasAlbum)
									details += ", " + itemAlbum;
								if (hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum) {
								details += itemAlbum;
								if (hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate) {
								Date date = DateParser.parse(itemDate);
								if (date != null)
									details += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							itemTitle = details + ")";
						}
						fileName = itemTitle;
						fileName += " ";
						fileName += audioItem.uri;
						title = fileName;
					}
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The listening_to format string receives the composed text as its argument.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout that onCreate uses.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	final private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Ordering matters. First the playlist and track are settled, then the play mode is read,
		// then the audio service is bound and the cache service is started and bound, then the
		// receivers are registered. Last, the UI is refreshed, which does nothing until
		// audioService connects.
		super.onStart();

		if (playlist == null)
			playlist = Podcast36997_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			// Show the selected item
			if (trackIndex != -1) {
				// A trackIndex that is already set, whether restored or from a previous start,
				// wins over the intent's TRACK_INDEX.
				showTrack(trackIndex);
			} else {
				int initialTrack = -1;
				Intent intent = getIntent();
				if (intent != null) {
					initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (initialTrack != -1)
						showTrack(initialTrack);
				}
			}
		}

		playerSource = PodcastPreferences.getDefaultPlayMode(Podcast36997_Episode.this);

		// The audio service is only bound here, with BIND_AUTO_CREATE. It is started only when
		// playback begins, in startAndBindService.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound. BIND_IMPORTANT asks the system to treat
			// the service at the client's importance.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			AudioCacheService cacheService = audioCacheService;
			// When the cache service is already bound, onServiceConnected will not run again, so
			// the same two cache file calls are repeated here.
			if (cacheBound && cacheService != null) {
				cacheService.preloadFile("audio_cache.dat");
				cacheService.setActiveFile("Podcast36997_cache.dat");
			}
		}

		// Register to get broadcasts from the audio service
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter();
			audioIntentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if (this.fileDownloaderReceiver == null) {
			IntentFilter downloadIntentFilter = new IntentFilter();
			downloadIntentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
			}
		}

		// Register to get broadcasts from the audio cache service
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheIntentFilter = new IntentFilter();
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
			audioCacheIntentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
		}

		// Returns early while audioService is null. In that case the real refresh comes from
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks for the cache to be saved before the service reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds when a bind was merely requested too, so a connection that is still pending is
		// released as well.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Nulls the cached views so the next lookups find them again.
		statusText = null;

		seekBar = null;
	}

	/**
	 * Returns false while the cache service is unbound. Otherwise it returns true for any state
	 * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For example, NONE or CANCELLED gives
	 * true.
	 */
	private boolean isDownloadable(String url) {
		AudioCacheService cacheService = this.audioCacheService;
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(url);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Returns true only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
	 * This decides whether a Cancel item is shown.
	 */
	private boolean isQueuedOrDownloading(String url) {
		AudioCacheService cacheService = this.audioCacheService;
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(url);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores an index with no item in the playlist and leaves trackIndex unchanged. Otherwise it
	 * makes the index current and fills in the title, the position in the list, the date, the
	 * description, the cache status, the saved progress, the duration, the menus and the controls
	 * for the service's state.
	 */
	private void showTrack(int index) {
		Playlist currentPlaylist = playlist;
		if (currentPlaylist == null)
			return;

		AudioItem audioItem = currentPlaylist.getItem(index);
		if (audioItem == null)
			return;

		trackIndex = index;

		String title = audioItem.title;
		String description = audioItem.description;

		String date = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date pubDate = DateParser.parse(audioItem.date);
			Date now = new Date();
			// The date is shown relative to now, with minute resolution and abbreviated. A date
			// that cannot be parsed is shown as its raw string.
			if (pubDate != null)
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = audioItem.date;
		}

		TextView titleTextView = findViewById(R.id.title_text);
		if (titleTextView != null)
			titleTextView.setText(title);

		TextView trackTextView = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Passes a 1-based position, so index 0 of a 10-item list passes 1 and 10 to x_of_y.
			String str = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(str);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}

		TextView dateTextView = findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}

		TextView descriptionTextView = findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description string. An empty description is shown as
			// it is.
			if (description == null)
				description = getString(R.string.no_description);
			descriptionTextView.setText(description);
		}

		TextView artistHeadingTextView = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText("");
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		String currentFile = audioItem.uri;
		updateCacheStatus(currentFile);
		String itemUrl = audioItem.uri;
		CacheItem.CacheState state = (audioCacheService != null ? audioCacheService.getStatus(itemUrl) : CacheItem.CacheState.NONE);
		// The download progress bar stays visible only while the cache reports DOWNLOADING. An
		// unbound cache counts as NONE, so the bar is hidden.
		if (state != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// restoreProgress raises the bar's max to at least the saved position before setting it,
		// so the position is not clamped by an older max.
		restoreProgress(audioItem.uri);

		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				// The duration is in seconds and the bar works in milliseconds. For example, 1800
				// seconds becomes a max of 1,800,000.
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		updateGoToTrackItem();
		updateOptionsMenu();

		if (audioService != null) {
			setControlsPlaying(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updatePlaybackUi();
				startBlink();
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlink();
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem queuedAudioItem = playlist.getItem(trackIndex);
					if (queuedAudioItem != null && queuedAudioItem.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isCached(queuedAudioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();

		StringBuilder sb = new StringBuilder();
		sb.append("Podcast");
		sb.append(" (");
		sb.append(AppTitles.getTitle(this, podcastId));
		sb.append(")");

	}

	/**
	 * Applies saved progress only when it is above 0. It then writes the position as mm:ss through
	 * TimeFormatter.
	 */
	private void restoreProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setMax(Math.max(seekBar.getMax(), progress));
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Swaps which button is visible. It also swaps the container's click action, so a tap on the
	 * container pauses while playing and plays otherwise.
	 */
	private void setControlsPlaying(boolean isPlaying) {
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void updateGoToTrackItem() {
		boolean isGoToTrackEnabled;
		if (goToCurrentTrackItem == null)
			return;

		isGoToTrackEnabled = goToCurrentTrackItem.isVisible();

		isGoToTrackEnabled = audioService != null && trackIndex != -1 ? true : false;

		// Visible only when the service is bound, an episode is shown, this playlist is the
		// service's, and the playlist's current index differs from the shown one. The menu is
		// invalidated only when visibility actually changes.
		if (isGoToTrackEnabled && isPlaylistActive() && trackIndex != -1) {
			if (playlist != null && playlist.getCurrentIndex() == trackIndex)
				isGoToTrackEnabled = false;
		} else {
			isGoToTrackEnabled = false;
		}

		if (isGoToTrackEnabled != goToCurrentTrackItem.isVisible()) {
			goToCurrentTrackItem.setVisible(isGoToTrackEnabled);
			supportInvalidateOptionsMenu();
		}
	}

	private void pausePlayback() {
		// Acts only when the service is on this exact episode. The cache is marked PAUSED before
		// the PAUSE intent goes to the service.
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);

			Intent pauseIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(pauseIntent);
		}
	}

	private int getSeekPosition() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Sets the bar to 0 and the time to "0:00". The time is still set when the bar is not found.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Reconciles this page's playlist with the service's playlist. If the service's list is empty,
	 * the service gets this page's list. If the lists match, this page adopts the service's
	 * instance. If they differ, the service's list is replaced only when that list is not playing,
	 * preparing or paused. With no playlist of its own, the page adopts the service's list when
	 * the player type and the activity name match.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// The reference can be empty. In that case serviceBound stays false and nothing else
			// is set.
			if (audioService == null)
				return;
			serviceBound = true;

			updatePlaybackUi();

			// Check the playlist status and correct if necessary
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// If the service isn't playing anything, substitute the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.matches(servicePlaylist)) {
					// The service is playing this playlist, so substitute that one
					playlist = servicePlaylist;
				} else {
					// The service is playing a different playlist
					// If the service isn't playing anything, replace the service's playlist with the current playlist
					if (servicePlaylist.state != AudioService.PlaybackState.Playing
						&& servicePlaylist.state != AudioService.PlaybackState.Preparing
						&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Enable or disable the ability to jump to the current track
				supportInvalidateOptionsMenu();

				// When the service is paused on this episode, the blink stops and the time stays
				// visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
					&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem currentServiceAudioItem = playlist.getCurrentItem();
					if (currentServiceAudioItem != null
						&& currentServiceAudioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// No current playlist is active, see if the service has a playlist we should show
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String name = getClass().getName();
						// The service's list is adopted only when it names this activity, either
						// by exact class name or by a name contained in it.
						if (name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.activityName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// serviceBindRequested stays true, so onStart does not bind a second time while the
			// original binding is still held.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// cacheBound is set even when the reference is empty, and the preload and refresh
			// below are skipped in that case.
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.preloadFile("audio_cache.dat");
				audioCacheService.setActiveFile("Podcast36997_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String currentFile = currentItem.uri;
						updateCacheStatus(currentFile);

						// Saved progress is restored only when the service is not on this episode.
						// When it is, the service's live position is shown instead.
						boolean playingCurrentFile = audioService != null
								&& playlist.matches(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (!playingCurrentFile)
							restoreProgress(currentItem.uri);
					}

					updateOptionsMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the cached items. It
	 * invalidates the menu only if some item changed. For example, when a download starts,
	 * Download hides and Cancel shows, which triggers one invalidate.
	 */
	private void updateOptionsMenu() {
		boolean menuUpdated = false;
		AudioCacheService cacheService = audioCacheService;
		if (cacheService != null && playlist != null) {
			String url = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isAudioStreamable = audioItem == null || !audioItem.isRemote() || cacheService.isCached(url) ? false : true;

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isAudioStreamable && isDownloadable(url);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					menuUpdated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// The cancel item is shown while the download is queued or running, as in onPrepareOptionsMenu.
				boolean isVisible = isAudioStreamable && isQueuedOrDownloading(url);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					menuUpdated = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = audioCacheService.isCached(getCurrentFile()); // as in onPrepareOptionsMenu
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					menuUpdated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuUpdated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuUpdated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuUpdated = true;
			}
		}

		if (menuUpdated) supportInvalidateOptionsMenu();
	}

	private void updatePlaybackUi() {
		// Always looks the seek bar up again, so the view is refreshed even after onStop nulled
		// the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isPlaylistActive = playlist != null && playlist.matches(audioService.getPlaylist());
		boolean isCurrentTrackActive = isPlaylistActive && audioService.trackIndex == trackIndex;

		// When the service is prepared and on this episode, the bar follows the service's duration
		// and position. Otherwise it shows the saved cache progress, or 0 when there is none.
		if (audioService.isPrepared() && isCurrentTrackActive) {
			seekBar.setMax(audioService.getDuration());

			int seekPos = audioService.getPosition();
			if (seekPos > 0) {
				seekBar.setProgress(seekPos);
				setCurrentTime(TimeFormatter.formatMillis(seekPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

			if (audioService.isPlaying()) {
				// progressUpdater reposts itself every second for as long as the service keeps
				// playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem currentItem = null;
			if (playlist != null)
				currentItem = playlist.getItem(trackIndex);

			if (audioCacheService != null && currentItem != null) {
				int seekPos = audioCacheService.getProgress(currentItem.uri);
				if (seekPos > 0) {
					seekBar.setMax(Math.max(seekBar.getMax(), seekPos));
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else
				seekBar.setProgress(0);
		}

		// A new listener replaces the previous one on every refresh.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek the service. Programmatic setProgress calls from the
				// updater and the receivers are ignored here. A drag also saves the progress to
				// the cache, even when the service is on another track.
				if (fromUser && audioService != null) {
					boolean isPlaylistActive = playlist != null && playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrackActive = isPlaylistActive && audioService.trackIndex == trackIndex;

					if (isPlaylistActive && isCurrentTrackActive) {
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		boolean isPlaying = audioService.isPlaying() && isCurrentTrackActive && isPlaylistActive;
		setControlsPlaying(isPlaying);
	}

	private void stopBlink() {
		// A tick may have hidden the time, so it is forced visible here once the timer stops.
		if (blinkTimer != null)
			blinkTimer.stop();
		// A tick may have left the time hidden; stopped, it stays visible.
		if (currentTimeText != null)
			currentTimeText.setVisibility(View.VISIBLE);
	}

	private void startBlink() {
		// Does nothing until setCurrentTime has looked up currentTimeText.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each branch acts only when the broadcast's file is the shown episode. The one exception is
	 * LOADED, which acts only for the two cache file names this activity uses.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (broadcastAction == null)
				return;

			if (broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED")) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast36997_cache.dat"))) {
					updateOptionsMenu();
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateOptionsMenu();
					}
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED")
					|| broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				// Download completion is recorded as DOWNLOADED along with the player position,
				// if the player is on this track.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateOptionsMenu();

						setStatusState(CacheItem.CacheState.DOWNLOADED);

						// Stores DOWNLOADED, together with the player position when the service is
						// on this track.
						saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null)
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null)
												setStatusState(audioCacheService.getStatus(
														getCurrentFile()));
										}
									}
									else {
										if (audioCacheService != null)
											setStatusState(audioCacheService.getStatus(getCurrentFile()));
									}

									updateOptionsMenu();
								}
							}, 4500);

						Toast.makeText(Podcast36997_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusState(CacheItem.CacheState.CANCELLED);

						updateOptionsMenu();
					}
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusState(CacheItem.CacheState.ERROR);

						updateOptionsMenu();
					}
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATUS");
						if (status != null) {
							// valueOf throws IllegalArgumentException if the string names no
							// CacheState constant.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							setStatusState(state);

							updateOptionsMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the audio service's broadcasts. TRACK_CHANGED follows the service to a new track,
	 * POSITION_CHANGED moves the bar, ERROR shows the error state and STATE_CHANGED drives the
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (broadcastAction == null)
				return;

			// The current track changed, show the new track
			if (broadcastAction.equals("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED")) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) { // only a change in this page's list
					showTrack(newTrackIndex);
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED")) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
				// Acts only for the shown episode. It moves the bar, shows the time and saves the
				// position as cache progress.
				if (isCurrentFile(url)) {
					int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(url, position);
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.broadcast.ERROR")) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED")) {
				String state = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");
				// The state is applied only when it comes from player type 2 and concerns the
				// shown episode, that is, when the playlist's current index is trackIndex and the
				// item matches. Any other state change resets this page's bar, shows the play
				// button and starts the blink.
				if (playerType == 2 &&
						playlist != null && audioItem != null &&
						playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
					// When the audio service starts playing, enable/disable Go To Track
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGoToTrackItem();
				} else {
					resetSeekBar();

					setControlsPlaying(false);

					startBlink();
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED")) {
			}
		}
	}

	/**
	 * Receives download progress, error and cancel broadcasts and acts only for the shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (broadcastAction == null)
				return;

			if (broadcastAction.equals("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0);
						// With an unknown total (0), only the byte count is shown and the progress
						// bar is left as it is.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							// ProgressBar takes int values, so the byte counts go through toProgressValue
							// first.
							showDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
						} else
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));

						updateOptionsMenu();
					}
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusState(CacheItem.CacheState.ERROR);

						hideDownloadProgress();

						updateOptionsMenu();
					}
				}
			} else if (broadcastAction.equals("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {

						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();

						updateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Runs once a second from updatePlaybackUi. It updates the bar only while the service is on
	 * this episode. It reposts itself only while playing, so a pause ends the loop after at most
	 * one more update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return;

			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			boolean isInPlaylist = playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
			boolean isCurrentTrack = isInPlaylist && audioService.trackIndex == trackIndex;

			if (isCurrentTrack) {
				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * These field initializers run during construction, before onCreate, so the listeners already
	 * exist when onCreate wires the buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
}
