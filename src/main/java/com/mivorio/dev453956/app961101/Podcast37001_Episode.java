/*
 * Shows one podcast episode from a shared playlist and drives playback and download of it through
 * a bound AudioService and a bound AudioCacheService. onCreate builds the controls and restores
 * the displayed index. onStart takes the playlist from Podcast37001_PlaylistManager, binds both
 * services and registers three local broadcast receivers; onStop undoes all of that. loadTrack
 * fills the static episode details and syncPlaybackUi fills the seek bar from the live service or
 * from saved progress, and the receivers call both again as state changes. All methods share
 * playlist, currentTrackIndex and the two service fields, which are null whenever the matching
 * service is not connected, so nearly every path checks them first.
 */
package com.mivorio.dev453956.app961101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast37001_Episode extends MivorioActivity {
	/**
	 * Static helper shared by every instance; only isParentReachable uses it.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Stays -1 until onCreate looks it up through AppTitles; loadTrack passes it back to
	 * AppTitles.getTitle.
	 */
	int activityId = -1;
	/**
	 * Set from Podcast37001_PlaylistManager in onStart or onNewIntent. When the service holds a
	 * matching playlist, the service's instance replaces it, so getCurrentIndex then reports the
	 * track the service is on.
	 */
	private Playlist playlist;
	/**
	 * The track shown on screen, which can differ from the playlist's current (playing) index; -1
	 * means none. Only loadTrack changes it, and only when the index names an existing item.
	 * onSaveInstanceState stores it under "Track".
	 */
	private int currentTrackIndex = -1;
	/**
	 * serviceBound turns true only once a connection yields a live service. serviceBinding is set
	 * before each bindService call so onStart does not issue a second bind while one is pending.
	 * onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean showShareAction = true;
	/**
	 * Static, so it is shared by every instance; when false, every download, cancel and delete
	 * entry stays hidden and the context menu offers no download items.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * onStart overwrites this with the user's preferred mode; play taps and the context "play"
	 * item use it.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Same pattern as serviceBound/serviceBinding, but for the cache service: the request flag
	 * blocks a repeated start-and-bind until onStop resets it.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	/**
	 * The visibility the blink runnable applies on its next tick.
	 */
	private boolean timeTextVisible;
	/**
	 * Assigned in onCreate; onStart and onStop register and unregister the receivers through it,
	 * so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * Starting tint for controls and time texts, replaced whenever applyToolbarTint resolves a
	 * colour.
	 */
	private int tintColor = -536870913;

	/**
	 * View references looked up lazily by their getters. onStop nulls seekBar and statusText, so
	 * those two are looked up again after a restart.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every user
	 * checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Reconciles this screen's playlist with the one the audio service already holds as soon as
	 * the binding completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through a reference that can already be empty. In that
			// case the connection is released and serviceBound stays false, so a later play request
			// or onStart binds again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				serviceBinding = false;
				unbindService(audioServiceConnection);
				return;
			}
			// serviceBound is set before syncPlaybackUi, which needs audioService to draw live
			// position and duration.
			serviceBound = true;
			syncPlaybackUi();
			// With a playlist of our own there are three outcomes. If the service has none or an
			// empty one, ours is pushed. If they match, the service's instance is adopted. If they
			// differ and the service is Preparing, Playing or Paused, the service is left alone,
			// so a different episode list keeps playing.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing
							&& servicePlaylist.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						// The same player-type value is written in playItem and compared against
						// in the STATE_CHANGED receiver and in getPlayerType() below.
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu, because the goto-current-track entry depends on which
				// playlist the service now holds.
				supportInvalidateOptionsMenu();
				// When the service is paused on the very track displayed, blinking stops so the
				// time text stays steady.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.playbackState == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
				return;
			}
			// With no playlist yet, the service's playlist is adopted only if it was set with the
			// same player type and records this activity's class name (exact match, or containing
			// activityName). Its current index then becomes the displayed track.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String className = Podcast37001_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both fields are cleared together so later null checks on audioService treat the
			// service as gone.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Loads the shared cache file, then makes this podcast's file the active one. The
				// LOADED receiver reacts to either file name.
				audioCacheService.preloadFile("audio_cache.dat");
				audioCacheService.setActiveFile("Podcast37001_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// Saved progress is applied only when the service is not on this track;
						// otherwise the live position drawn by syncPlaybackUi would be overwritten
						// with an older value.
						if (!isCurrentTrackActive()) {
							restoreSavedProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	// toggles the current time text on every tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The null check skips ticks that fire before the time view was looked up; each tick
			// applies the flag and then flips it, so consecutive ticks alternate visible and
			// invisible.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to the base activity's analytics.
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37001_activity_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the four items that onPrepareOptionsMenu and updateMenuItems toggle
		// later. The share entry is forced into the action bar with a share icon, or removed
		// entirely when showShareAction is false.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto is shown only when the service holds this playlist, that playlist has a playing
		// index, and that index is not the one displayed. Example: playing index 3 and displayed 5
		// shows it; displayed 3 hides it.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				int playingTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlayingPlaylist && playingTrackIndex != -1 && playingTrackIndex != currentTrackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Download needs a remote, uncached item whose cache status is none of QUEUED,
		// DOWNLOADING, DOWNLOADED or PLAYING. Cancel needs a remote, uncached item that is QUEUED
		// or DOWNLOADING. Delete needs a remote, cached item. Without the cache service or with
		// downloads disabled, all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filepath = getCurrentFilePath();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(filepath);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(filepath));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isDownloadQueued(filepath));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFilePath()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Jumps the display to the track the playlist marks as current, and toasts when there is
		// none or no playlist.
		case R.id.goto_current_track: {
			int position = -1;
			if (playlist != null) {
				position = playlist.getCurrentIndex();
				if (position != -1) {
					loadTrack(position);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		case R.id.rewind:
			// Acts only when the service holds this playlist. The service seeks to 0 and the saved
			// progress of the playing item is cleared. The on-screen seek bar is reset only if the
			// displayed track is that playing one.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				// Stop goes through a started-service intent rather than a direct call, so it
				// reaches the service even through the intent path.
				Intent playIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(playIntent);
			}
			return true;
		case R.id.download:
			// With the cache service bound, it is called directly. Otherwise the service is
			// started with a DOWNLOAD intent carrying the uri and AUTOPLAY false, so the request
			// is not lost before the bind completes.
			if (audioCacheService != null) {
				audioCacheService.enqueueDownload(getCurrentFilePath(), false);
				return true;
			}
			Intent downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFilePath());
			downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
			startService(downloadIntent);
			return true;
		case R.id.cancel_download:
			// Cancelling has no intent fallback, so it does nothing while the cache service is
			// unbound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFilePath());
			}
			return true;
		case R.id.delete:
			// Like download, delete falls back to a started-service DELETE intent when the cache
			// service is not bound.
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFilePath());
				return true;
			}
			Intent deleteIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFilePath());
			startService(deleteIntent);
			return true;
		case R.id.preferences: {
			Intent settings = new Intent(this, PodcastPreferences.class);
			startActivity(settings);
			return true;
		}
		case R.id.share: {
			// The screen title is shared unless the playlist has an item at the current index.
			String title = getTitle().toString();
			if (playlist != null) {
				String shareText = "";
				AudioItem currentTrackItem = playlist.getItem(currentTrackIndex);
				if (currentTrackItem != null) {
					String episodeTitle = currentTrackItem.title;
					String artist = currentTrackItem.artist;
					String album = currentTrackItem.album;
					String date = currentTrackItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					// The parentheses hold the first non-empty of artist, album and date, followed
					// by the later ones. Example: title "Ep", artist "A", album "B", no date gives
					// "Ep (A, B) " followed by the uri. A date that DateParser cannot parse is
					// dropped, but the parentheses stay.
					if (hasArtist || hasAlbum || hasDate) {
						episodeTitle += " (";
						if (hasArtist) {
							episodeTitle += artist;
							if (hasAlbum) {
								episodeTitle += ", " + album;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							episodeTitle += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								episodeTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						episodeTitle += ")";
					}
					episodeTitle += " ";
					episodeTitle += currentTrackItem.uri;
					shareText = episodeTitle;
					title = shareText;
				}
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// Whichever title was chosen, it is wrapped in the listening_to string before being
			// handed to any app accepting ACTION_SEND text.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(sendIntent);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The base implementation runs first. Nothing is added unless both the cache service and a
		// playlist exist, so the menu may hold only the header.
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			// Remote, uncached items get the download-related choices plus pause and stop for the
			// active track. Local or cached items fall to the else branch and get play, pause and
			// stop.
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFilePath())) {
				if (downloadEnabled && isDownloadable(getCurrentFilePath())) {
					addContextMenuItem(menu, MENUITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isDownloadQueued(getCurrentFilePath())) {
					addContextMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				if (showStreamMenuItem()) {
					addContextMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addContextMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
				}

			} else {
				// With no service, isCurrentTrackActive() is false, so the second operand is never
				// evaluated and Play is always offered.
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addContextMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addContextMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addContextMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered whenever the bar is past zero, including saved progress on a track
			// that is not playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextMenuItem(menu, MENUITEM_RESTART, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFilePath())) {
				addContextMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent playIntent;
		switch (item.getItemId()) {
		case MENUITEM_PLAY:
			// Play uses the preferred mode; the Stream item below forces STREAM even if downloads
			// are preferred.
			playItem(playerMode);
			getActivityTitleForAnalytics();
			return true;

		case MENUITEM_STREAM:
			playItem(PlayerMode.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case MENUITEM_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.enqueueDownload(getCurrentFilePath(), false);
				return true;
			}

			Intent downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFilePath());
			downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
			startService(downloadIntent);
			return true;
		case MENUITEM_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					// Each download-and-play request gets a new request code for the pending
					// intent that Podcast37001 builds to start playback once the download
					// finishes.
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast37001.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
					if (audioCacheService != null) {
						// Bound path: enqueue with the autoplay flag and the pending intent.
						// Unbound path: the same data travels as AUTOPLAY and AUTOPLAY_INTENT
						// extras on a DOWNLOAD intent.
						audioCacheService.enqueueDownload(getCurrentFilePath(), false, true, autoPlayIntent);
						getActivityTitleForAnalytics();
						return true;
					}

					downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFilePath());
					downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(downloadIntent);
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;
		case MENUITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFilePath());
				return true;
			}
			return true;
		case MENUITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFilePath());
				return true;
			}
			Intent deleteIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", getCurrentFilePath());
			startService(deleteIntent);
			return true;

		case MENUITEM_RESTART:
			// Same steps as the toolbar rewind, so the service position, the saved progress and
			// the visible bar all return to zero together.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					return true;
				}
			}
			return true;

		case MENUITEM_PAUSE:
			// Pause is sent only when the service is on the displayed track, so a pause chosen
			// while looking at another episode is ignored.
			if (isCurrentTrackActive()) {
				pausePlayback();
				return true;
			}
			return true;
		case MENUITEM_STOP:
			if (isPlaylistActive()) {
				playIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(playIntent);
				return true;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True for any cache status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; false when
	 * the cache service is unbound.
	 */
	private boolean isDownloadable(String filename) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(filename);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	/**
	 * A download counts as pending while it is either waiting in the queue or transferring.
	 */
	private boolean isDownloadQueued(String filename) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(filename);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Streaming is offered for statuses outside STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and
	 * PAUSED, so a QUEUED item can still be streamed.
	 */
	private boolean showStreamMenuItem() {
		if (audioCacheService != null) {
			String filename = getCurrentFilePath();
			CacheState state = audioCacheService.getStatus(filename);
			return state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
		}
		return false;
	}

	/**
	 * Compares the service's own trackIndex field, not the playlist's current index, against the
	 * displayed index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
	}

	/**
	 * True when the service is playing from a playlist that matches ours, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Null or empty paths never match, so a broadcast without a file cannot match the "" that
	 * getCurrentFilePath returns when nothing is displayed.
	 */
	private boolean isCurrentFile(String filepath) {
		return filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath());
	}
	
	private void playItem(PlayerMode mode) {
		// Does nothing for an invalid index. When bound, the service gets this playlist and is
		// marked active before any PLAY intent is sent, so the TRACK_INDEX extra refers to this
		// playlist.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem == null)
				return;

			// Local files and assets always play directly with a PLAY intent, whatever the mode.
			if (currentItem.isLocalFile() || currentItem.isAsset()) {
				Intent playIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", currentTrackIndex);
				playIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
				// The start position is read from the seek bar, which may hold progress restored
				// from the cache, so playback resumes there. The same value is written back as the
				// item's saved progress.
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(currentItem.uri, seekPosition);
				}
				setStatusText(CacheState.PLAYING);
				startAudioService(playIntent);
				return;
			}

			// Only items that are not live streams but can be cached go through the cache service
			// below.
			if (!currentItem.isLiveStream() && currentItem.isRemote()) {
				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				// Cached files play from the cache. The status reads STREAMING only if the service
				// is already streaming this same file, otherwise PLAYING.
				if (audioCacheService.isCached(currentItem.uri)) {
					Intent playIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(currentItem.uri, seekPosition);
					{
						CacheState audioState;
						if (audioService == null) {
							audioState = CacheState.PLAYING;
						} else {
							AudioItem serviceItem = audioService.getCurrentItem();
							boolean isCurrentFile = isCurrentFile(serviceItem.uri);
							boolean isStreaming = audioService.isStreaming();
							audioState = isCurrentFile && isStreaming ? CacheState.STREAMING : CacheState.PLAYING;
						}
						setStatusText(audioState);
					}
					startAudioService(playIntent);
					return;
				}

				// In stream mode an uncached file plays from the network. The status reads PLAYING
				// only when the service is already playing this file locally.
				if (mode == PlayerMode.STREAM) {
					Intent playIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(currentItem.uri, seekPosition);
					{
						CacheState audioState;
						if (audioService == null) {
							audioState = CacheState.STREAMING;
						} else {
							AudioItem serviceItem = audioService.getCurrentItem();
							boolean isCurrentFile = isCurrentFile(serviceItem.uri);
							boolean isPlayingLocal = audioService.isPlayingLocal();
							audioState = isCurrentFile && isPlayingLocal ? CacheState.PLAYING : CacheState.STREAMING;
						}
						setStatusText(audioState);
					}
					startAudioService(playIntent);
					return;
				}

				// Otherwise (download mode) the file is queued for download with a pending intent
				// that starts playback on completion. Nothing is queued when the status says it is
				// already queued, downloading, downloaded or playing.
				if (isDownloadable(currentItem.uri)) {
					String filepath = currentItem.uri;
					if (filepath == null || filepath.length() <= 0) {
						return;
					}

					// The download needs external storage, so the user is told and nothing is
					// queued when it is not mounted.
					if (!FileUtils.isExternalStorageMounted()) {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						return;
					}

					int seekPosition = getSeekPosition();
					audioCacheService.setProgress(currentItem.uri, seekPosition);

					boolean isDownloading = audioCacheService.enqueueDownload(filepath, false, true, Podcast37001.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, RequestCodes.next()));
					// enqueueDownload reporting false means nothing was queued, which the toast
					// reports.
					if (!isDownloading) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void startAudioService(Intent playIntent) {
		// The service is started before binding, so it keeps running after onStop unbinds. A new
		// bind is requested only when not bound; an already bound service is reflected immediately
		// instead of waiting for a connection callback.
		startService(playIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	private int getSeekPosition() {
		// Returns the bar's progress in the bar's units (milliseconds once loadTrack sets the max
		// from the duration), or 0 when the bar is absent.
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	private void pausePlayback() {
		// Same test as isCurrentTrackActive. The cache entry is marked PAUSED before the PAUSE
		// intent goes out, so the status reads correctly even before the service broadcasts.
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFilePath(), CacheState.PAUSED);
			}

			Intent pauseIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	private TextView getCurrentTimeText() {
		// Each getter looks its view up once and keeps it; a missing view stays null and the next
		// call tries again.
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		return currentTimeText;
	}

	private void setCurrentTimeText(String time) {
		TextView currentTimeText = getCurrentTimeText();
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private TextView getTotalTimeText() {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		return totalTimeText;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private ProgressBar getDownloadProgressBar() {
		if (downloadProgressBar == null) {
			downloadProgressBar = findViewById(R.id.download_progress);
		}
		return downloadProgressBar;
	}

	private void resetSeekBar() {
		// Resets only progress and the current-time text; the bar's max and the total-time text
		// keep their values.
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String time) {
		TextView totalTimeText = getTotalTimeText();
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setStatusText(CacheState status) {
		// STOPPED and READY clear the line; every other state shows its own label.
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text such as byte counts or errors; the next setStatusText call replaces it.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void startBlinking() {
		// Needs the time view already looked up; before that, nothing starts. The view is made
		// visible at the start.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		// Always leaves the time text visible, so stopping during an "invisible" tick does not
		// hide it.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with the no-argument constructor during construction, so it posts to the activity's
	 * main-thread looper; the DELETED handler uses it for a delayed status restore.
	 */
	private final Handler mainHandler = new Handler();

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible, and a tap on the button container goes to the
		// matching listener, so the whole row acts as a toggle.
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void updateMenuItems() {
		// Each item is changed only when its computed visibility differs from what it shows, and
		// the menu is invalidated only if something changed. This avoids rebuilding it on every
		// progress broadcast.
		if (audioCacheService != null && playlist != null) {
			boolean menuChanged = false;
			String filepath = getCurrentFilePath();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(filepath);
			if (downloadItem != null && downloadItem.isVisible() != (isDownloadable && isDownloadable(filepath))) {
				downloadItem.setVisible((isDownloadable && isDownloadable(filepath)));
				menuChanged = true;
			}
			// This test counts only DOWNLOADING; after invalidation, onPrepareOptionsMenu
			// recomputes cancel with its own rule, which also counts QUEUED.
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible() != (isDownloadable && audioCacheService.getStatus(filepath) == CacheState.DOWNLOADING)) {
				cancelDownloadItem.setVisible((isDownloadable && audioCacheService.getStatus(filepath) == CacheState.DOWNLOADING));
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible() != (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFilePath()))) {
				deleteItem.setVisible((item != null && item.isRemote() && audioCacheService.isCached(getCurrentFilePath())));
				menuChanged = true;
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean menuChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateGotoMenuItem() {
		// Same visibility rule as onPrepareOptionsMenu, applied on track changes and playback
		// starts without waiting for the menu to be prepared again.
		if (gotoCurrentTrackItem != null) {
			boolean menuChanged = false;
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
			if (wasVisible != isVisible) {
				gotoCurrentTrackItem.setVisible(isVisible);
				menuChanged = true;
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheStatus(String filepath) {
		// Leaves the status line untouched while the cache service is unbound.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(filepath));
		}
	}

	private void hideDownloadProgress() {
		ProgressBar downloadProgress = getDownloadProgressBar();
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private String getCurrentFilePath() {
		// Returns "" when no playlist or no item is at the displayed index, which isCurrentFile
		// and the receivers never treat as a match.
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private final Runnable progressUpdater = new Runnable() {
		// Runs only while the service is playing or paused. The bar is moved only when the service
		// is on the displayed track. Rescheduling every 1000 ms continues only while playing, so a
		// pause or stop ends the loop after one more pass.
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				if (isPlaylistActive() && audioService.trackIndex == currentTrackIndex) {
					// getPosition is treated as milliseconds in the same units as the bar;
					// non-positive values show 0:00.
					int seconds = audioService.getPosition();
					if (seconds > 0) {
						seekBar.setProgress(seconds);
						setCurrentTimeText(TimeFormatter.formatMillis(seconds));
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

	};

	@Override
	protected void onStart() {
		super.onStart();
		// A playlist kept from earlier in this instance is reused; otherwise the manager's current
		// one is taken.
		if (playlist == null) {
			playlist = Podcast37001_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// An index restored in onCreate takes priority over the TRACK_INDEX extra of the
			// launching intent.
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int position = intent.getIntExtra("TRACK_INDEX", -1);
					if (position != -1) {
						loadTrack(position);
					}
				}
			}
		}
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; playItem starts it, which lets it
		// outlive this screen.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it survives onStop's unbind. On a later
		// onStart while still bound, only the cache files are selected again.
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.preloadFile("audio_cache.dat");
			audioCacheService.setActiveFile("Podcast37001_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop nulls them after
		// unregistering, so registrations never pile up.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Does nothing until audioService is connected; the connection callback calls it again
		// then.
		syncPlaybackUi();
	}

	private void syncPlaybackUi() {
		// The seek bar is looked up fresh each time because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
			boolean isSameTrack = isSamePlaylist && audioService.trackIndex == currentTrackIndex;

			// Live branch: the service is prepared on this exact track, so max, position and total
			// come from it, and the periodic updater starts if it is playing.
			if (audioService.isPrepared() && isSameTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise saved progress is shown. The max is raised if needed: max 60000 with
				// saved 90000 becomes 90000, so setProgress is not clamped.
				AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setMax(Math.max(seekBar.getMax(), progress));
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Replaced on every call. A user drag seeks the service only when it is on this track,
			// but the time text and saved progress always follow, so dragging a non-playing
			// episode sets where playItem will start it.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && audioService.trackIndex == currentTrackIndex;
						if (isSameTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFilePath(), progress);
						}
					}
				}
			});
			// The pause button shows only when the service is playing the displayed track.
			updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs while audioCacheService still holds the bound instance, because it is nulled just
		// below.
		AudioCacheService.requestSave(this, audioCacheService);
		// A bind still pending is also released, and the flags are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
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
		// Dropped so the next syncPlaybackUi and setStatusText look the views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so it no longer ticks after the activity is gone.
		stopBlinking();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Always call the superclass so it can restore the view hierarchy
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent becomes getIntent(). The manager's current playlist replaces ours when it
		// has one, and a TRACK_INDEX of -1 leaves the display unchanged.
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast37001_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int position = intent.getIntExtra("TRACK_INDEX", -1);
			if (position != -1) {
				loadTrack(position);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37001_activity_title);

		// The episode controls layout is put into the stub. NO_ID makes ViewStub keep the inflated
		// root's own id, and the stub is hidden if inflation returns nothing.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the container all open the same context menu through
			// onCreateContextMenu.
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
		if (activityId == -1) {
			activityId = AppTitles.getActivityIndex(this, "com.mivorio.dev453956.app961101.Podcast37001");
		}
		// A new instance still has no playlist here, so the restored index is displayed by
		// onStart's loadTrack call.
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37001_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White selects the theme-derived tint inside applyToolbarTint.
		applyToolbarTint(Color.WHITE);
	}

	private void loadTrack(int trackIndex) {
		// An index with no item (such as -1 or past the end) leaves currentTrackIndex and the
		// whole display unchanged.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrackIndex = trackIndex;

				String episodeTitle = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null) {
						// Parsed dates are shown relative to now at minute resolution with
						// abbreviated units; an unparseable date is shown as the raw string.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView episodeTitleText = findViewById(R.id.title_text);
				if (episodeTitleText != null) {
					episodeTitleText.setText(episodeTitle);
				}

				String trackText = "";
				TextView trackTextView = findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null) {
					// Shown one-based: index 2 in a 10-item playlist gives the arguments 3 and 10.
					trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else if (trackTextView != null) {
					trackTextView.setVisibility(View.GONE);
				}

				TextView date_text = findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (date_text != null) {
						date_text.setText(date);
						date_text.setVisibility(View.VISIBLE);
					}
				} else if (date_text != null) {
					date_text.setVisibility(View.GONE);
				}

				TextView description_text = findViewById(R.id.description_text);
				if (description_text != null) {
					description_text.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artist_heading = findViewById(R.id.artist_heading);
				View artist_line = findViewById(R.id.artist_line);
				TextView artist_text = findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null) {
						artist_text.setText("");
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(item.uri);
				CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheState.NONE;
				// The download bar stays up only while this file is actually downloading.
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSavedProgress(item.uri);
				// The duration is in seconds while the bar works in milliseconds: 125 seconds
				// shows formatSeconds(125) and sets max 125000.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoMenuItem();
				updateMenuItems();
				// Mirrors the service's state onto the new track the same way the STATE_CHANGED
				// receiver does, without checking that the service is on this track.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Playing) {
						syncPlaybackUi();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentTrackItem = playlist.getItem(currentTrackIndex);
							// "Buffering" is shown only for remote files that are not in the
							// cache, since cached or local files do not wait on the network.
							if (currentTrackItem != null && currentTrackItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentTrackItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppTitles.getTitle(this, activityId)).append(")");
			}
		}
	}

	private static void addContextMenuItem(ContextMenu menu, int itemId, int titleResId) {
		// Adds the item only if its id is not present yet, so repeated calls for the same id leave
		// a single entry.
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			item = menu.add(0, itemId, 0, titleResId);
		}
	}

	/**
	 * Ids passed to menu.add and matched in onContextItemSelected; they must stay distinct from
	 * each other.
	 */
	private static final int MENUITEM_PLAY = 15;
	private static final int MENUITEM_STREAM = 14;
	private static final int MENUITEM_DOWNLOAD = 12;
	private static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENUITEM_DELETE = 19;
	private static final int MENUITEM_RESTART = 18;
	private static final int MENUITEM_PAUSE = 16;
	private static final int MENUITEM_STOP = 17;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The STATE extra must be an exact PlaybackState name, since valueOf throws on null or
			// unknown names.
			if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app961101.extra.CURRENT_ITEM");
				// The state is applied only for this player type, for the item the playlist marks
				// current, and when that item is the displayed one.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					PlaybackState state = PlaybackState.valueOf(playbackState);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						syncPlaybackUi();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentTrackItem = playlist.getItem(currentTrackIndex);
							if (currentTrackItem != null && currentTrackItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentTrackItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// A move into Playing can change which track is current, so the goto entry is
					// recomputed.
					if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
					return;
				}
				// A state change for any other track or playlist leaves this screen looking idle:
				// bar at zero, play button shown, time text blinking.
				resetSeekBar();
				updatePlayPauseButtons(false);
				startBlinking();
			} else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
				// Position updates for other files are ignored. For this file the bar moves and
				// the position is saved as its resume point.
				if (isCurrentFile(filepath)) {
					int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filepath, position);
					}
				}
			} else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no action needed
			} else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", -1);
				// Nothing is reloaded when the new index is already displayed or the service holds
				// another playlist.
				if (index != currentTrackIndex && isPlaylistActive()) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound, because the status line would otherwise
				// describe playback that is not linked to this screen.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				// Every branch ignores downloads of any file other than the one displayed.
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					long downloadedSize = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.mivorio.dev453956.app961101.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts go through the same toProgressValue
					// mapping before reaching the int-based bar, and the bar hides once scaled
					// progress reaches the max. A total of 0 means unknown, so only the downloaded
					// size is shown.
					if (totalSize > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, downloadedSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						int scaledProgress = TimeFormatter.toProgressValue(downloadedSize);
						int scaledMax = TimeFormatter.toProgressValue(totalSize);
						ProgressBar downloadProgress = getDownloadProgressBar();
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledMax);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledMax ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, downloadedSize, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app961101.FileDownloader.broadcast.ERROR".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
					// A supplied message is shown inside error_message; without one, the generic
					// ERROR label is used.
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
				// Either cache file finishing its load can change cached and downloaded states, so
				// the menu is recomputed.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37001_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					if (filepath != null) {
						if (audioCacheService != null && playlist != null) {
							// -1 marks that the audio service is not on this track; the state is
							// then stored without a position.
							int seekPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								audioCacheService.setProgressAndStatus(filepath, seekPosition, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(filepath, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// Shows "deleted" for 4500 ms, then restores a status from the service
					// (playing or paused) or from the cache entry, and refreshes the menu.
					if (mainHandler != null) {
						// Restore the regular status text after a delay
						mainHandler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast37001_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other actions, this one carries its path in the FILE extra, and its
				// STATUS must be an exact CacheState name.
				String filepath = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILE");
				if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentFilePath())) {
					String stateValue = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATUS");
					if (stateValue != null) {
						CacheState state = CacheState.valueOf(stateValue);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	private CacheState resolveCacheState(String file, CacheState fallback) {
		// Falls back when the cache has no entry (NONE) or is unbound. Example: a downloaded file
		// playing shows DOWNLOADED; a file with no entry shows the fallback, PLAYING.
		CacheState state = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
		return state == CacheState.NONE ? fallback : state;
	}

	private void restoreSavedProgress(String filepath) {
		// Only positive saved positions are applied; with none, the bar keeps whatever it
		// currently shows.
		if (audioCacheService != null) {
			int persistedPosition = audioCacheService.getProgress(filepath);
			if (persistedPosition > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setMax(Math.max(seekBar.getMax(), persistedPosition));
					seekBar.setProgress(persistedPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(persistedPosition));
				}
			}
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the mode loaded from preferences in onStart, like the context "play" entry.
			playItem(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A white primary leaves the backgrounds as the layout defines them; any other primary
		// colour is stored and painted behind the controls and the episode header.
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			LinearLayout controlsContainer = findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderContainer = findViewById(R.id.episode_header);
			if (episodeHeaderContainer != null) {
				episodeHeaderContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(accentColor);
	}

	private void applyToolbarTint(int accent) {
		// A white accent is replaced by the background colour of the toolbar theme attribute. If
		// that attribute does not resolve (0), tintColor keeps its previous value.
		if (accent == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accent = ThemeUtils.readColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
				tintColor = accent;
			}
		} else {
			tintColor = accent;
		}
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN recolours the icon shapes with the tint while keeping their transparency.
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		TextView statusView = findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(tintColor);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same container when the base activity triggers its
		// delayed ad load.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		// Supplies the screen's layout; the episode controls are added into its stub in onCreate.
		setContentView(R.layout.audio_episode_main);
	}
}
