/*
 * Shows one podcast's episodes in a list and drives playback, downloads and per-episode actions
 * through a bound audio service and a bound audio cache service. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load or expand
 * it. The manager answers with a local broadcast that swaps in the new list and hands it to the
 * audio service. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves the list, unbinds and unregisters them; the service connections share the playlist
 * object with the audio service and start a background task that reconciles cache records with
 * files on storage. Row taps open the episode screen, while row context menus, toolbar items and
 * player buttons send action intents to the services or start a two-step permission flow for using
 * a track as a ringtone, notification or alarm sound, and work that must survive recreation goes
 * through the instance state bundle.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons, its own row-click listener and
 * its own row context-menu builder; refreshList passes it three times to the EpisodeAdapter for
 * these roles.
 */
public class Podcast36999 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener
{
	/**
	 * Static, so it is shared by every instance; onCreateTrackContextMenu offers the download
	 * entries only while it is true.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Sound types 1 to 3 serve three roles: the value kept in pendingSoundType, the request code
	 * passed to requestPermissions, and the case matched in onRequestPermissionsResult and
	 * setSoundWithPermission.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATIONS = 2;
	private static final int ALARMS = 3;

	/**
	 * Request code for the system write-settings screen started by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume a pending sound request.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;

	// Context menu
	static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Context-menu entries carry their action in the group id and the row's track index in the
	 * item id, so onContextItemSelected switches on the group and reads the index from getItemId.
	 */
	static final int CONTEXT_MENU_NOTIFICATIONS = 2;
	static final int CONTEXT_MENU_ALARMS = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_GET_INFO = 6;
	static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_DOWNLOAD = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_STREAM_ONLY = 14;
	static final int CONTEXT_MENU_PLAY = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_REWIND = 18;
	static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Managed dialog ids for showDialog. The progress dialog is shown while a track-info task
	 * runs, and showTrackInfo replaces it with the info dialog once the task answers.
	 */
	protected static final int DLG_TRACK_INFO = 2;
	protected static final int DLG_GET_INFO_PROGRESS = 3;
	
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
	
	/**
	 * Stays -1 until onCreate reads it from AppTitles; both share paths use it to fall back to the
	 * app's title when a track gives no text.
	 */
	int titleIndex = -1;
	
	private int toolbarColor;
	
	private Playlist playlist;
	/**
	 * The sound request waiting on a permission answer, -1 when none; both values are written to
	 * the instance state so the request survives a recreation during the system permission
	 * screens.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private RefreshCacheTask refreshTask;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheIndex cacheListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private int savedFlagsA = -536870913;
	private int savedFlagsB = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only if neither is set, and onStop unbinds if either is, so a bind
	 * still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareContextEnabled = true;
	private boolean showShareOption = true;
	/**
	 * Same bound/binding pair as for the audio service, but for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configurationRetained;
	/**
	 * refreshVisible keeps the refresh menu item in the menu; refreshAnimating records a refresh
	 * animation requested before the menu item existed, so onCreateOptionsMenu can start it once
	 * the item is inflated.
	 */
	private boolean refreshVisible;
	private boolean refreshAnimating;
	private boolean blinkVisible = false;
	/**
	 * Requests to start playing on launch: autoPlayTrack holds the index from the launch intent,
	 * autoPlayPending asks for track 0. Whichever runs first, the service connection or
	 * refreshList, consumes and clears them.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private PlayerMode playerType = PlayerMode.STREAM;
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;
	private String statusText;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; dialog
	 * changes coming from task listeners go through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * Content of the track-info dialog, saved to the instance state bundle and read back in
	 * onCreate so fillTrackInfoViews can refill the dialog after a recreation.
	 */
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingInfoItem;
	/**
	 * Uri of the last live stream whose info fetch returned no stream info; isNewHtml compares
	 * against it to skip a repeat fetch. Declared volatile; it is written from the info listener
	 * and read when the progress dialog is prepared.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The running track-info task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by clearTrackInfoState once a result is shown.
	 */
	TrackInfoTask pendingInfoTask;

	/**
	 * Connection to the audio service. On connect it makes the activity and the service share one
	 * playlist, starts the cache reconciliation task and then performs any launch autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; the service instance is read from its
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isPlayerUiEnabled();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds a non-empty list that matches this one, the
					// activity adopts the service's object so the current index and playback state
					// shown are the ones actually playing; a non-matching list is left in the
					// service and the activity keeps its own.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistActive(isCacheEnabled());
						isCacheEnabled();
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no list or an empty one, so it is given this activity's
					// list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(isCacheEnabled());
				}
				isCacheEnabled();
				startRefreshCacheTask();

				// If asked to play a track on launch, do that now
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu now that audioService is known, so onPrepareOptionsMenu can decide
			// whether the go-to-current-track item is visible.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; the audioService field keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it loads the shared cache file, makes this
	 * podcast's file active, marks the service's list active when it is this list, gives the
	 * adapter the cache index and reconciles rows with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The shared file is loaded before this podcast's file is made active; onStart repeats
			// the same pair when the service is already bound.
			cacheService.preloadFile("audio_cache.dat");
			cacheService.setActiveFile("Podcast36999_cache.dat");
			isCacheEnabled();
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				audioService.setPlaylistActive(true);
			}
			// recyclerView is set in onCreate, which always runs before onStart binds this
			// connection.
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheIndex(cacheService);
			// Update cache indicator and refresh list
			startRefreshCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The adapter is detached from the cache so rows stop querying a service that is gone.
			cacheBound = false;
			cacheListener = null;
			isCacheEnabled();
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheIndex(null);
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; blinkVisible holds the
	 * visibility that the next tick applies.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the playback position, moves the seek bar and the time text, and
	 * reposts itself every 1000 ms only while the service is playing, so pausing ends the loop
	 * until something posts it again.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 still goes to the seek bar, but the time text shows "0:00"
					// instead of a formatted -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast36999.this.seekUpdater, 1000L);
					return;
				}
				isPlayerUiEnabled();
			}
		}
	};

	/**
	 * Builds a PendingIntent that starts the audio service playing trackIndex of this podcast's
	 * list. It embeds a second PendingIntent that loads the saved playlist JSON, so the service
	 * can rebuild the list even when no activity has handed it one; context-menu download-and-play
	 * passes the result to the cache service to fire after the download.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String activityTitle, int requestCode)
	{
		final Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX", Podcast36999_PlaylistManager.getPrefix());
		if (activityTitle != null && !activityTitle.isEmpty())
			intent.putExtra("com.mivorio.dev453956.app961101.extra.TITLE", activityTitle);
		final Intent loadIntent = Podcast36999_PlaylistManager.createLoadIntent(context, "Podcast36999_playlist.json");
		// A fresh request code keeps this PendingIntent from being matched with an earlier one for
		// the same intent, which with flags 0 would keep the earlier extras.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		// The caller chooses the request code; the context menu passes RequestCodes.next() so each
		// download gets its own play intent and track index.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

		return pendingIntent;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev453956.app961101.R.string.Podcast36999_activity_title);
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
		return getResources().getStringArray(com.mivorio.dev453956.app961101.R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * The parent screen counts as reachable when the shared helper finds it for the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Return from the system write-settings screen: if the permission is now granted and a sound
	 * request is still pending, the flow continues to the storage-permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Builds share text. For example, title "Ep 1", album "Live", artist "Artist" and no year give
	 * "Ep 1 (Live, Artist) " followed by the uri. A year is parsed as a date and shown
	 * abbreviated, or as it stands when it cannot be read. Without a title only the uri is used,
	 * and the result is always wrapped in listening_to.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String label = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.date;
				// DateParser.parse gives null for text it cannot read; the branches below then
				// show the raw year text instead of a formatted date.
				final Date date = DateParser.parse(year);
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: album "Live", no artist, unreadable year "Spring" turns "Ep 1" into "Ep
				// 1 (Live, Spring)"; with none of the three the title gets no parentheses.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
					}
					else if (hasYear)
					{
						title += date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year;
					}
					title += ")";
				}
				if (title.length() > 0)
					title += " ";
				label = title + audioItem.uri;
			}
			else
			{
				// Without a title only the uri is used, and if that is empty too the label stays
				// empty before wrapping.
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					label = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, label);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == com.mivorio.dev453956.app961101.R.id.play)
			{
				// Play hands the activity's list to the service before starting it, so pressing
				// play always plays this podcast, from the list's current index or from 0 when
				// there is no list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == com.mivorio.dev453956.app961101.R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == com.mivorio.dev453956.app961101.R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == com.mivorio.dev453956.app961101.R.id.prev)
			{
				// When the service holds this list it moves to the previous track itself;
				// otherwise only the local list's current index moves and the rows are redrawn to
				// show the new selection.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == com.mivorio.dev453956.app961101.R.id.next)
			{
				// Same split as previous: the service advances its own list, or the local list
				// advances with a MANUAL reason and the rows redraw.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == com.mivorio.dev453956.app961101.R.id.indicator_shuffle)
			{
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == com.mivorio.dev453956.app961101.R.id.indicator_repeat)
			{
				// The cycle starts from the list's mode.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step
				// is applied, stored and announced by setRepeatMode. With no list the cycle starts
				// as if OFF, so the first tap picks ONE_TRACK.
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Dispatches a row context-menu choice; the group id picks the action and the item id is the
	 * row's track index, as set in onCreateTrackContextMenu. An item id of -1 and unknown groups
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int itemIndex = menuItem.getItemId();
		if (itemIndex != -1)
		{
			switch (menuItem.getGroupId())
			{
			case CONTEXT_MENU_RINGTONE:
			{
				// Setting a sound takes two grants: first the system write-settings permission
				// through the settings screen when canWriteSettings is false, then the storage
				// permission inside setSoundWithPermission; the pending type and index carry the
				// request between them.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(RINGTONE, itemIndex);
					else
						requestWriteSettingsPermission(RINGTONE, itemIndex);
				}
				return true;
			}
			case CONTEXT_MENU_NOTIFICATIONS:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(NOTIFICATIONS, itemIndex);
					else
						requestWriteSettingsPermission(NOTIFICATIONS, itemIndex);
				}
				return true;
			}
			case CONTEXT_MENU_ALARMS:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(ALARMS, itemIndex);
					else
						requestWriteSettingsPermission(ALARMS, itemIndex);
				}
				return true;
			}
			case CONTEXT_MENU_SHARE:
			{
				if (shareContextEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String textMessage = buildTrackLabel(audioItem);
							// Fallback share text names the app itself when the track label comes
							// out empty.
							if (textMessage.length() == 0)
							{
								textMessage = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				return true;
			}
			case CONTEXT_MENU_GET_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						audioItem.source.isLiveStream();
						// The item must be stored before showDialog, because onPrepareDialog reads
						// pendingInfoItem to choose and start the info loader.
						pendingInfoItem = audioItem;
						showDialog(DLG_GET_INFO_PROGRESS);
					}
				}
				return true;
			}
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_STREAM_ONLY:
			{
				playTrack(itemIndex);
				break;
			}
			// Download-and-play applies only to remote items that are not live streams. A bound
			// cache service gets the request directly; otherwise an intent starts the cache
			// service with the same uri, autoplay flag and play intent.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null && track.isRemote() && !track.source.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						String title = track.title;
						PendingIntent playIntent = createPlayIntent(this, playlist, itemIndex, title, requestCode);
						if (playIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.enqueueDownload(track.uri, false, true, playIntent);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							break;
						}
						// Reached only when createPlayIntent gave null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}
			// Plain download: same conditions as above but with no play intent, so nothing starts
			// playing when it finishes.
			case CONTEXT_MENU_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null && track.isRemote() && !track.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(track.uri, false);
						}
						else
						{
							final Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; there is no intent fallback as the
				// download entries have.
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				return true;
			}
			case CONTEXT_MENU_PAUSE:
			{
				// Pause and stop act only when this row is the current track of the list the
				// service holds, so a stale menu cannot pause some other track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
				{
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case CONTEXT_MENU_STOP:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
				{
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case CONTEXT_MENU_REWIND:
			{
				// Rewind on the current track of the service's list seeks the service to 0 and
				// zeroes the stored progress; on any other track only the stored progress is
				// zeroed, which needs the cache service. Rows redraw only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean listChanged = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
					{
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
						listChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
						listChanged = true;
					}
					if (listChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case CONTEXT_MENU_DELETE:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null)
					{
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// the service, and the DELETED broadcast later tells the receiver.
						if (cacheService != null)
						{
							cacheService.deleteCached(track.uri);
						}
						else
						{
							final Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
			}
			// Reached only through break: play, stream-only and a started download-and-play. Every
			// other handled case has already returned true.
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// recyclerView is looked up right after super.onCreate, so the layout must be in place by
		// then; the later views are found lazily.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36999_activity_title);
		recyclerView = findViewById(com.mivorio.dev453956.app961101.R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (titleIndex == -1)
			titleIndex = AppTitles.getTitleIndex(this);
		
		boolean trackInfoRequested;
		// Restores the info-dialog content, the pending info fetch, refresh flags and a pending
		// sound request. A saved pending fetch counts as an info request, so the playlist load
		// below is not given the one-day age limit.
		if (savedInstanceState != null)
		{
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingSoundType = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionItem", -1);
		}
		else
		{
			trackInfoRequested = false;
		}

		final Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			// A launch intent may name a track to play at once; it is consumed when the audio
			// service connects or the list refreshes.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is already loading or expanding, nothing is requested again;
		// its broadcast reaches PlaylistManagerReceiver once registered in onStart.
		final boolean loading = Podcast36999_PlaylistManager.isLoadingOrExpanding(this);

		if (!loading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36999_track_types, R.array.Podcast36999_track_files);
			if (playlistExpandable)
			{
				refreshVisible = true;
				// Expandable lists come from the saved JSON via the manager. The age limit is 24 ×
				// 60 × 60 × 1000 = 86,400,000 ms, one day, unless an info dialog is showing or
				// being fetched, in which case 0 is passed.
				loadPlaylist(!trackInfoShowing && !trackInfoRequested ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				// Lists that are not expandable are built in place from the four resource arrays,
				// with the stored repeat mode, and shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast36999/podcast_playlist_961101_453956_36999";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
											 R.array.Podcast36999_track_files,
											 R.array.Podcast36999_track_titles,
											 R.array.Podcast36999_track_descriptions,
											 R.array.Podcast36999_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = getDefaultRepeatMode();
				tracks.activityClassName = "com.mivorio.dev453956.app961101.Podcast36999_Episode";
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// After a recreation these flags were read from the bundle above; only a fresh start
			// computes them here.
			if (savedInstanceState == null)
			{
				refreshVisible = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36999_track_types, R.array.Podcast36999_track_files);
			}
			// A running expansion restarts the refresh spinner; before the menu exists this only
			// records the request.
			if (Podcast36999_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(com.mivorio.dev453956.app961101.R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The rotation stays -1 when no display is returned.
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * fillTrackInfoViews and onSaveInstanceState can reach it, and closing it either way clears
	 * trackInfoShowing so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DLG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(com.mivorio.dev453956.app961101.R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					})
					.create();
		}
		case DLG_GET_INFO_PROGRESS:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the running fetch and forgets the item,
					// and removeDialog drops the managed instance; with no task running the dialog
					// just closes.
					if (pendingInfoTask != null)
					{
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingInfoItem = null;
						removeDialog(DLG_GET_INFO_PROGRESS);
					}
				}
			});
			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev453956.app961101.R.menu.podcast_list_options_menu, menu);
		// The share item is forced to stay on the toolbar with its share icon, or removed when
		// sharing is off.
		if (showShareOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable lists; an animation requested before the
		// menu existed starts now that the item is available.
		if (refreshVisible)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the superclass's three-argument overload, which receives the inflater
		// as well.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels a running info task so its listener does not open dialogs on a destroyed
		// activity.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles the options menu; cases that open a screen fill intent, and it is started after the
	 * switch only when handled is true. Unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			if (playlist != null && audioService != null)
			{
				boolean currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				// Going to the current track needs the service to hold this list and a current
				// index; the list is published through the manager so the episode screen reads the
				// same object.
				if (currentPlaylistPlaying && trackIndex != -1)
				{
					intent = new Intent(Podcast36999.this, Podcast36999_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast36999_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (intent == null)
				Toast.makeText(Podcast36999.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.preferences:
		{
			intent = new Intent(Podcast36999.this, PodcastPreferences.class);
			break;
		}
		case R.id.share:
		{
			String textMessage = "";
			// Share prefers the service's now-playing text plus the current item's uri; text equal
			// to the no-track string counts as absent. Without a service track it uses the local
			// current item's label, and with nothing at all the app title.
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (!(trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))))
				{
					textMessage = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null)
				{
					if (textMessage.length() > 0)
						textMessage += " ";
					textMessage += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				textMessage = buildTrackLabel(playlist.getCurrentItem());
			}
			if (textMessage.length() == 0)
				textMessage = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
			startActivity(sendIntent);
			break;
		}
		case R.id.repeat_mode_off:
		{
			// Repeat choices from the menu pass no message, so unlike the player button they are
			// applied and stored without a toast.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		case R.id.refresh:
		{
			// Saves the scroll position first, then asks the manager to expand the list again from
			// resources, which also starts the refresh spinner.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		default:
		{
			handled = false;
		}
		}
		
		if (handled)
		{
			if (intent != null)
			{
				startActivity(intent);
			}
			return true;
		}
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Writes the scroll position, player state and current track to preferences each time the
		// activity leaves the foreground.
		saveListState();
		configurationRetained = false;
	}
	
	/**
	 * Runs each time a managed dialog is shown. For the progress dialog it starts the loader that
	 * fits the pending item; each loader's listener ends in showTrackInfo, which swaps the
	 * progress dialog for the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DLG_GET_INFO_PROGRESS:
		{
			final AudioItem pendingItem = pendingInfoItem;
			if (pendingItem != null)
			{
				// Live streams are fetched only if their uri differs from lastBadHtml; a stream
				// that failed last time gets the empty info dialog straight away.
				if (pendingItem.source.isLiveStream())
				{
					if (isNewHtml(pendingItem.uri))
					{
						pendingInfoItem = pendingItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfoLoaded(StreamInfo info)
							{
								// Remember a stream without status info so it is not asked again
								if (info == null || info == StreamInfo.empty())
									lastBadHtml = pendingItem.uri;
								showTrackInfo(pendingItem, info);
							}
						};
						FileMetadataTask newTask = new FileMetadataTask(listener);
						pendingInfoTask = newTask;
						newTask.execute(new String[]{pendingItem.uri});
					}
					else
					{
						showTrackInfo(pendingItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingInfoItem = pendingItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfoLoaded(StreamInfo info)
						{
							showTrackInfo(pendingItem, info);
						}
					};
					// Asset items are read from a file descriptor opened on the app's assets;
					// other items go to the third loader.
					if (pendingItem.isAsset())
					{
						AssetInfoLoader newTask = new AssetInfoLoader(listener);
						pendingInfoTask = newTask;
						try
						{
							String uri = pendingItem.uri;
							// Example: list folder "audio" and item uri "ep1.mp3" open
							// "audio/ep1.mp3"; a null or empty folder opens the uri as it stands.
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder))
								uri = audioFolder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							newTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingInfoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(pendingItem, StreamInfo.empty());
									}
								});
						}
					}
					else
					{
						Bad7HtmlLoader newTask = new Bad7HtmlLoader(listener);
						pendingInfoTask = newTask;
						newTask.execute(new String[]{pendingItem.uri});
					}
				}
			}
			else
			{
				// No pending item, as after a recreation with nothing to fetch: the progress
				// dialog is removed by a posted call, which runs after the current prepare and
				// show finish.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DLG_GET_INFO_PROGRESS);
						}
					});
			}
			break;
		}
		case DLG_TRACK_INFO:
		{
			// The info dialog is refilled on each show, so after a recreation it displays the
			// restored fields.
			fillTrackInfoViews();
			break;
		}
		}
	}

	/**
	 * Copies the track info fields into the info dialog's views (dialog 2), once they exist.
	 */
	void fillTrackInfoViews()
	{
		// Nothing is filled before the dialog has been created or when it is not meant to be
		// showing.
		if (trackInfoShowing && trackInfoView != null)
		{
			TextView textView;
			textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty title shows the no-title text instead of a blank line.
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			// Each optional section shows or hides its heading, divider line and text together;
			// GONE removes the space so hidden sections leave no gap.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (viewArtistHeading != null)
					viewArtistHeading.setVisibility(View.VISIBLE);
				if (viewArtistLine != null)
					viewArtistLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (viewArtistHeading != null)
					viewArtistHeading.setVisibility(View.GONE);
				if (viewArtistLine != null)
					viewArtistLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
			View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (viewAlbumHeading != null)
					viewAlbumHeading.setVisibility(View.VISIBLE);
				if (viewAlbumLine != null)
					viewAlbumLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (viewAlbumHeading != null)
					viewAlbumHeading.setVisibility(View.GONE);
				if (viewAlbumLine != null)
					viewAlbumLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
			View viewYearLine = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (viewYearHeading != null)
					viewYearHeading.setVisibility(View.VISIBLE);
				if (viewYearLine != null)
					viewYearLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (viewYearHeading != null)
					viewYearHeading.setVisibility(View.GONE);
				if (viewYearLine != null)
					viewYearLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (viewShoutcastHeading != null)
					viewShoutcastHeading.setVisibility(View.VISIBLE);
				if (viewShoutcastLine != null)
					viewShoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (viewShoutcastHeading != null)
					viewShoutcastHeading.setVisibility(View.GONE);
				if (viewShoutcastLine != null)
					viewShoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (viewDescriptionHeading != null)
					viewDescriptionHeading.setVisibility(View.VISIBLE);
				if (viewDescriptionLine != null)
					viewDescriptionLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog lays out the new text;
						// the offset is 0 for a new dialog and the saved value after a recreation.
						scrollView.post(new Runnable() {
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (viewDescriptionHeading != null)
					viewDescriptionHeading.setVisibility(View.GONE);
				if (viewDescriptionLine != null)
					viewDescriptionLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to item uses the same test as its click handler: visible only when the service
		// holds this list and it has a current index.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean enableGoto = false;
			Playlist pl = playlist;
			if (pl != null && audioService != null)
			{
				boolean currentPlaylistPlaying = pl.matches(audioService.getPlaylist());
				int trackIndex = pl.getCurrentIndex();
				if (currentPlaylistPlaying && trackIndex != -1)
					enableGoto = true;
			}
			gotoItem.setVisible(enableGoto);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound type passed to requestPermissions. A grant sets the sound for
	 * the pending track; a denial or an empty result array does nothing. The pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATIONS: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARMS: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists reload on restart: a list the manager reports as EXPANDED is
		// expanded again, a SAVED one is loaded with the one-day limit, and any other status
		// leaves the list as it is.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Podcast36999_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys here must match those read in onCreate. The pending item is stored only when
		// present, so its absence restores as null.
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// no key is written and onCreate restores 0.
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingSoundType);
		outState.putInt("PendingPermissionItem", pendingTrackIndex);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The seek bar is looked up on each start because onStop drops it.
		seekBar = findViewById(com.mivorio.dev453956.app961101.R.id.seekbar);
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the audio service if needed; the START action and player type 2
		// travel with the binding intent.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds, and BIND_IMPORTANT raises its priority while bound.
			final Intent intent = new Intent("com.mivorio.dev453956.app961101.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.preloadFile("audio_cache.dat");
			cacheService.setActiveFile("Podcast36999_cache.dat");
		}
		
		// Each receiver is registered at most once between onStop calls, since onStop unregisters
		// it and sets the field back to null.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}
	
	/**
	 * Tears down in order: save the playlist unless the manager is busy, cancel the cache task,
	 * unbind the audio service, detach the adapter from the cache, ask the cache to save, unbind
	 * it, unregister all receivers and drop view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// While the manager is saving or expanding, a second save is not queued on top of it.
			if (!Podcast36999_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheIndex(null);
		// The save is requested while cacheService still points at the bound instance, before the
		// unbind below sets it to null.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int alternateColor)
	{
		// -1 means no color was found, so the previous toolbar color is kept.
		if (defaultColor != -1)
			toolbarColor = defaultColor;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev453956.app961101.R.layout.audio_main);
	}
	
	/**
	 * Builds the row context menu. Without the cache service only share is offered. Remote
	 * uncached items get download, cancel, stream, pause, stop and rewind entries from cache and
	 * service state; cached or local items get play, pause, stop and rewind from the list's
	 * playback state, plus delete when cached.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri))
				{
					if (downloadEnabled)
					{
						String trackUri = audioItem.uri;
						CacheItem.CacheState cacheState;
						// Downloads are offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING; download-and-play is also hidden while STREAMING. Example: a
						// STREAMING item offers only the plain download entry.
						boolean canDownload = cacheService != null
								&& (cacheState = cacheService.getStatus(trackUri)) != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							menu.add(CONTEXT_MENU_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}
					String downloadUri = audioItem.uri;
					boolean isDownloading = cacheService != null && cacheService.getStatus(downloadUri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading)
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					String streamUri = audioItem.uri;
					CacheItem.CacheState streamState;
					// Stream-only is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					boolean canStream = cacheService != null
							&& (streamState = cacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream)
						menu.add(CONTEXT_MENU_STREAM_ONLY, itemIndex, 0, R.string.audio_context_menu_stream);
					// playExists means the service holds this list and this row is its current
					// track; only then do pause and stop apply.
					boolean playExists = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
					if (playExists && audioService.isPlaying())
						menu.add(CONTEXT_MENU_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
					if (playExists && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean playExists = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
					// The playback state comes from the list, which syncServicePlaylist copies
					// from the service.
					AudioService.PlaybackState playbackState = playlist.state;
					if (!playExists || playbackState != AudioService.PlaybackState.Playing)
						menu.add(CONTEXT_MENU_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
					if (playExists)
					{
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
							menu.add(CONTEXT_MENU_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							menu.add(CONTEXT_MENU_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && cacheService.isCached(audioItem.uri))
						menu.add(CONTEXT_MENU_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
				}
			}
			if (shareContextEnabled)
				menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public final void onEpisodeClick(int itemIndex)
	{
		// Negative indexes are ignored. The list is published through the manager so the episode
		// screen reads the same object, CLEAR_TOP brings an existing episode screen forward, and
		// the launch goes through the interstitial helper.
		if (itemIndex < 0)
			return;
		final Intent intent = new Intent(this, Podcast36999_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast36999_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs a separate grant checked by
		// Settings.System.canWrite; older versions grant it at install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private static String getEventName()
	{
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_" + "event";
	}

	private static boolean isPlayerUiEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextShown()
	{
		return false;
	}

	private static boolean isCacheEnabled()
	{
		return true;
	}

	private static boolean isPlaylistHeaderShown()
	{
		return false;
	}

	/**
	 * The mode last chosen in the menu (stored by setRepeatMode), OFF until one is chosen.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode()
	{
		// valueOf throws for a stored name that is not a RepeatMode constant; setRepeatMode only
		// ever writes a constant's name().
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.formatMillis(position);
	}
	
	/**
	 * Publishes an empty playlist shell with name, source, modes and episode class through the
	 * manager, then asks the manager to expand it from the four resource arrays and save the
	 * result as JSON. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts
	 * meanwhile.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast36999_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast36999/podcast_playlist_961101_453956_36999";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = getDefaultRepeatMode();
		expander.activityClassName = "com.mivorio.dev453956.app961101.Podcast36999_Episode";
		Podcast36999_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36999_track_files);
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36999_track_titles);
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36999_track_descriptions);
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36999_track_types);
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast36999_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Asks the manager to load the saved JSON no older than the given age; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
	 */
	private void loadPlaylist(long expirationTimeMilliSecs)
	{
		final Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.action.LOAD", null, this, Podcast36999_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast36999_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMilliSecs);
		startService(intent);
	}

	/**
	 * Shows the current list: the first call creates the adapter, later ones swap its list and
	 * cache. It restores the scroll position that saveListState stored, then runs a pending launch
	 * autoplay when the service is bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as the adapter's click, row-click and context-menu listener.
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast36999));
		}
		else
		{
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheIndex(cacheService);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null)
		{
			boolean currentPlaylistPlaying;
			if (autoPlayTrack >= 0)
			{
				currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
				// Launch autoplay runs only while the service is stopped, or is paused on a
				// different list.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying))
					playTrack(0);
			}
			else
			{
				// With no autoplay request there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Gives the shuffle mode for new or reloaded lists, which is SEQUENTIAL here.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Plays one row: sets the local current index, takes the item from the adapter, whose
	 * positions match list indexes, hands the list to the service and starts PLAY. Without an
	 * adapter or a service nothing is sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", index);
			if (cacheService != null)
			{
				// The cache's stored progress becomes the start position; any value of 0 or more
				// is sent, so a rewound track starts at 0.
				int seekPos = cacheService.getProgress(audioItem.uri);
				if (seekPos >= 0)
				{
					intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPos);
				}
			}
			startService(intent);
			this.trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind it, and the
			// connection callback then shares the list.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True only when a cache is given, the uri is non-empty and a file exists at the cache path;
	 * the reconciliation task calls it from its background thread.
	 */
	private boolean isFileInCache(final AudioCacheService cache, final String fromUri)
	{
		boolean isInCache = false;
		if (cache != null)
		{
			if (fromUri != null && fromUri.length() > 0)
			{
				final String filePath = cache.getCachePath(fromUri);
				isInCache = new File(filePath).exists();
			}
		}
		return isInCache;
	}

	/**
	 * True when the service holds this list, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. Example: lastBadHtml "s1" and
	 * uri "s1" give false, so no fetch is started; a null uri also gives false.
	 */
	private boolean isNewHtml(String newHtml)
	{
		boolean newHtmlIsDifferent = false;
		if (newHtml != null)
		{
			if (!newHtml.equals(lastBadHtml))
			{
				newHtmlIsDifferent = true;
			}
		}
		return newHtmlIsDifferent;
	}
	
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is saved; -1, when no row is fully visible, is
			// stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are in place before a recreation
					// reads them back.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.action.SAVE", null, this, Podcast36999_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast36999_playlist.json");
		// The manager saves whatever list is published, so publishing must come before starting
		// the SAVE action.
		Podcast36999_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshCacheTask()
	{
		// At most one reconciliation task runs: the previous one is cancelled before a new one
		// starts, and its loop stops at the next isCancelled check.
		if (refreshTask != null)
			refreshTask.cancel(true);
		refreshTask = new RefreshCacheTask();
		if (refreshTask != null)
			refreshTask.execute();
	}

	private void setTimeText(String text)
	{
		// The time view is looked up once and cached.
		if (timeCurrentView == null)
			timeCurrentView = findViewById(com.mivorio.dev453956.app961101.R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Hands a new list to the service while keeping playback in step. If the service holds a
	 * different object that matches the new list, the current track is carried over and the
	 * playback state copied; a non-matching list makes it return without replacing anything.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				if (!currentPlaylist.isSameObject((Object) playlist))
				{
					if (!currentPlaylist.matches(newPlaylist))
						return;
					// The old list's index is trusted only when its item is the same track the
					// service plays; otherwise the playing item is searched in the new list by
					// equality, then by uri, giving -1 when nothing is playing.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The state is copied for any non-null service list, so context menus read the
				// service's actual state from the new list.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and the list, then stores it in the shared preferences that
	 * getDefaultRepeatMode reads, so new and reloaded lists start with it. A toast appears only
	 * for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showManualNotice(message);
	}

	private void setSoundWithPermission(final int type, final int trackIndex)
	{
		// The request is recorded first so that a later permission answer knows which track and
		// sound type to set.
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation asynchronously
				showConfirmDialog(getString(com.mivorio.dev453956.app961101.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type is the request code, so onRequestPermissionsResult
							// can tell which sound to set.
							ActivityCompat.requestPermissions(Podcast36999.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
							break;
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				// NOTE: a callback for the result goes to onRequestPermissionsResult().
			}
		}
		else
		{
			// Storage permission is already granted, so the sound is set at once and the pending
			// request cleared.
			switch (type)
			{
			case RINGTONE: {
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATIONS: {
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARMS: {
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sets a track as a system sound through SetRingtoneService. It needs mounted external storage
	 * and a valid list index, refuses live streams, and refuses ringtones on devices with no phone
	 * radio; each refusal is a toast.
	 */
	private void setSoundFromTrack(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						String typeName = getSoundTypeName(type);
						final String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					boolean hasPhone = true;
					TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					// PHONE_TYPE_NONE marks a device with no phone radio; notification and alarm
					// sounds are still allowed there.
					if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
						hasPhone = false;
					if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, com.mivorio.dev453956.app961101.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getSoundTypeName(type);
			final String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		// Maps the three RingtoneManager types to display names; any other type throws, and the
		// callers here pass only these three.
		int resourceId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
		{
			resourceId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION:
		{
			resourceId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM:
		{
			resourceId = R.string.alarm_sound;
			break;
		}
		default:
		{
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(resourceId);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by which; back or an outside
		// touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri opens the write-settings screen for this app; the result
					// returns to onActivityResult under SETTINGS_REQUEST_CODE.
					intent.setData(Uri.parse("package:com.mivorio.dev453956.app961101"));
					startActivityForResult(intent, SETTINGS_REQUEST_CODE);
					// NOTE: a callback for the result goes to onActivityResult().
					break;
				}
				default:
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	private void setTrackTitle(String title)
	{
		// The text is also kept in statusText, which the instance state saves and onCreate shows
		// again.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(com.mivorio.dev453956.app961101.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void showManualNotice(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// One Toast is reused, so quick repeated taps replace its text instead of queueing
				// several messages.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows the refresh action view when the menu item exists; otherwise it records
	 * refreshAnimating. Example: an expansion started from onCreate before the menu is inflated
	 * sets the flag, and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation()
	{
		boolean needStartProgress;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needStartProgress = false;
		}
		else
		{
			needStartProgress = true;
		}
		refreshAnimating = needStartProgress;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Fills the info fields. With stream info the title gets two line breaks and the song title
	 * when one is given, and the status text lists online state, current and unique listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are always emptied, so those
	 * sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		if (info != null && info != StreamInfo.empty())
		{
			String lineBreak = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
					getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineBreak +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineBreak +
					getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineBreak +
					getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The pending fetch is cleared before showing, so a state save from here on does not
		// restart it.
		clearTrackInfoState();
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The work is posted to the handler so the dialog calls run on its thread
					// whichever thread the listener used. trackInfoShowing is set before
					// showDialog because fillTrackInfoViews, run from onPrepareDialog, fills
					// nothing while it is false.
					removeDialog(DLG_GET_INFO_PROGRESS);
					fillTrackInfo(item, info);
					resetTrackInfoScroll();
					trackInfoShowing = true;
					showDialog(DLG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the pending fetch, so a state save does not restart it.
	 */
	void clearTrackInfoState()
	{
		pendingInfoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * A newly shown info dialog starts at the top of its text.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Keeps rows in step with the cache service: a status change redraws all rows, a finished or
	 * already-cached download redraws its row, a deletion in this list shows a notice, loading
	 * either cache file reruns reconciliation, and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						// The row of the downloaded episode is redrawn with its new state.
						int i = playlist.indexOfUri(fromUri);
						if (i != -1 && recyclerView.getAdapter() != null)
							recyclerView.getAdapter().notifyItemChanged(i);
					}
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int i = playlist.indexOfUri(fromUri);
						if (i != -1)
							Toast.makeText(Podcast36999.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
				if (filename != null)
				{
					// Only the two files this activity asked for trigger a new reconciliation;
					// other podcasts' cache files are ignored.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast36999_cache.dat"))
					{
						startRefreshCacheTask();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast36999.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Reflects audio service broadcasts only while the service holds this list: state changes
	 * redraw the rows, position changes move the seek bar and time text, and errors replace the
	 * track title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
			// Broadcasts about another podcast's playback are ignored, so this screen's rows and
			// seek bar are not touched.
			if (!currentPlaylistPlaying)
				return;
			if ("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
				intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else
				{
					isPlayerUiEnabled();
				}
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextShown();
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Takes the manager's answers. A loaded or expanded list replaces the activity's list with the
	 * stored repeat and shuffle modes, is synced with the service and shown; a list that could not
	 * be loaded is expanded from resources; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced, because afterwards the comparison would be
				// with the new object; true when the service has no list or holds this one.
				boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist newPlaylist = Podcast36999_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved again; the expanded case below skips this, as its
					// expansion was asked to save after expanding.
					savePlaylist();
					if (currentPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isPlaylistHeaderShown();
					isPlayerUiEnabled();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist newPlaylist = Podcast36999_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (currentPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				// The spinner stops on every expansion answer, including one with no list.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache records in line with files on storage and with what the
	 * service plays, returning whether anything changed; onPostExecute then redraws the rows. Only
	 * items the cache already tracks have their file records checked.
	 */
	final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		public RefreshCacheTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// The cache service is read into a local once, so clearing the field in onStop does
			// not change the instance used mid-loop.
			final AudioCacheService cacheService = Podcast36999.this.cacheService;
			boolean cacheUpdated = false;
			if (playlist != null && cacheService != null)
			{
				boolean sdCardAvailable = FileUtils.isExternalStorageAvailable();
				boolean sdCardWriteable = FileUtils.isExternalStorageMounted();
				if (audioService != null)
				{
					boolean currentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
					// When another list plays, an empty item stands in as the current one, so no
					// row counts as playing.
					AudioItem currentItem = currentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						boolean itemIsPlaying = item.isSameAs(currentItem);
						if (cacheService.isTracked(fromUri))
						{
							CacheItem entry = cacheService.getItem(fromUri);
							// A record flagged downloaded whose file is gone, or whose storage is
							// unavailable, loses the flag.
							if (entry.downloaded)
							{
								final boolean fileExists = sdCardAvailable && isFileInCache(cacheService, fromUri);
								if (!fileExists)
								{
									cacheService.setFlag(fromUri, false);
									cacheUpdated = true;
								}
							}
							else if (entry.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean fileExists = sdCardAvailable && isFileInCache(cacheService, fromUri);
								if (fileExists)
								{
									cacheService.setFlag(fromUri, true);
								}
								else
								{
									cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								cacheUpdated = true;
							}
							CacheItem.CacheState state = entry.state;
							// Queued downloads are re-enqueued only when storage is writable and
							// the item is remote and not a live stream.
							if (sdCardWriteable && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.source.isLiveStream())
									cacheService.enqueueDownload(item.uri, false);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylistPlaying || !itemIsPlaying))
							{
								// Audio has moved elsewhere. Reset the cache state to keep it clean.
								cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								cacheUpdated = true;
							}
						}
						// The item the service plays is marked STREAMING or PLAYING while playing
						// and PAUSED while paused; a stopped service changes nothing and counts no
						// update.
						if (currentPlaylistPlaying && itemIsPlaying)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
							else if (audioService.isPaused())
							{
								cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							cacheUpdated = true;
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run: flags are cleared for
					// missing files, and unflagged DOWNLOADED records are flagged or reset to
					// NONE.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						if (cacheService.isTracked(fromUri))
						{
							CacheItem entry = cacheService.getItem(fromUri);
							if (entry.downloaded)
							{
								final boolean fileExists = sdCardAvailable && isFileInCache(cacheService, fromUri);
								if (fileExists)
									continue;
								cacheService.setFlag(fromUri, false);
							}
							else
							{
								if (entry.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								final boolean cacheFileExists = sdCardAvailable && isFileInCache(cacheService, fromUri);
								if (cacheFileExists)
									cacheService.setFlag(fromUri, true);
								else
									cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							cacheUpdated = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cache = cacheService;
			}

			return cacheUpdated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean cacheUpdated)
		{
			// Runs on the main thread; the rows are redrawn only when the task was not cancelled
			// and changed something.
			if (!isCancelled() && cacheUpdated && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
