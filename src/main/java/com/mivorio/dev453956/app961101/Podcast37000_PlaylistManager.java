/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Every step records a PlaylistStatus in the status field
 * and in shared preferences, so other components can poll it through readStatus and the is*
 * helpers while a request runs. A successful load or expand replaces the static loadedPlaylist,
 * which expand and save then read as their input, so a load has to come before either. Cancel
 * requests act at once in onStartCommand by flagging the running loader or expander, without
 * waiting in the queue.
 */
package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37000_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app961101.PlaylistManager.extra.";

	static final String PREF_FILENAME = "com.mivorio.dev453956.app961101.Podcast37000.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by the getter and setter below.
	 * It is replaced only after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields from the worker thread. The status also supplies EXTRA_STATUS for error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Cleared when the next intent is handled, so a cancel stops only the request under way.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is; an intent without that extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37000_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast37000_PlaylistManager() {
		super("Podcast37000_PlaylistManager");
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before loading so that a cancel arriving through onStartCommand, or
		// onDestroy, can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// The current time is taken before load and compared with the loader's
					// timestamp. With a max age of 86,400,000 ms, a timestamp 90,000,000 ms old
					// gives STALE and null, and so does a timestamp later than now; a max age of 0
					// or less skips the check.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						persistStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					persistStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					persistStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on cancel or failure: a failure ends as ERROR_LOADING, and the caller turns a cancel
		// into CANCELLED_LOADING.
		return playlist;
	}

	/**
	 * Maps the stored enum name back to a PlaylistStatus, giving UNKNOWN before any status has
	 * been written. Because it reads preferences and not the field, callers outside the service
	 * instance can use it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_FILENAME, 0);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, status.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Updates the field first, which broadcastError reads, then commits synchronously so that an
	 * immediate readStatus sees the new value. Callers therefore persist before they broadcast.
	 */
	private void persistStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null or empty input ends as ERROR_SAVING without touching disk. Otherwise a new loader wraps
	 * the playlist and replaces the field; with status SAVING, onDestroy then leaves it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		persistStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				persistStatus(PlaylistStatus.SAVED);

				Intent localIntent = new Intent();
				localIntent.setAction(BCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Carries the name of whatever status persistStatus last stored. The filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// In any state except SAVING, a pending or running loader is marked cancelled, so an
		// ongoing save is allowed to continue; a live expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			cancelled = false;
			// Clearing the expander stops a cancelled expander from an earlier request from
			// marking this load as cancelled.
			expander = null;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				persistStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is one day (1000 × 60 × 60 × 24 = 86,400,000
				// ms); createLoadIntent sends 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if (filename == null || "".equals(filename)) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked after loading, so a cancel that arrived mid-load overrides whatever
				// status loadPlaylist stored, FRESH included, and no loaded broadcast is sent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					persistStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The broadcast carries the status left by loadPlaylist, such as STALE, NOT_FOUND
				// or ERROR_LOADING, so receivers can tell the reasons apart.
				if (playlist == null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
					return;
				}
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before the broadcast so that receivers calling getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(localIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				// Expands whatever the last load or expand stored. With nothing loaded, every step
				// is skipped and the request ends as ERROR_EXPANDING with a null playlist id.
				Playlist rawPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				int filesRsrcId = 0;
				int titlesRsrcId = 0;
				int descriptionsRsrcId = 0;
				int trackTypesRsrcId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;

				if (rawPlaylist != null) {
					playlistId = rawPlaylist.id;

					filesRsrcId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesRsrcId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsRsrcId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesRsrcId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one, when the extra is absent,
					// still follows the flag and then ends as ERROR_SAVING inside savePlaylist.
					saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else if (rawPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before tracks are added so that a cancel from
							// onStartCommand or onDestroy can reach it while it builds.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
							if (expander != null) {
								// Each resource id comes from the intent and defaults to 0 when
								// its extra is absent.
								String[] files = resources.getStringArray(filesRsrcId);
								String[] titles = resources.getStringArray(titlesRsrcId);
								String[] descriptions = resources.getStringArray(descriptionsRsrcId);
								String[] trackTypes = resources.getStringArray(trackTypesRsrcId);
								expander.author = rawPlaylist.author;
								expander.imageUrl = rawPlaylist.imageUrl;
								expander.description = rawPlaylist.description;
								expander.link = rawPlaylist.link;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Cancellation wins over a built result. After that, a non-null result is a
				// success and anything else is a failure.
				if (rawPlaylist != null && expander != null && expander.isCancelled()) {
					// cancelled
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// succeeded
					persistStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(rawPlaylist);

					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the raw playlist before broadcasting, so a later save or expand
						// works on the expanded one.
						loadedPlaylist = expandedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(localIntent);
					}
					// The save runs within this same request, so the status moves from EXPANDED to
					// SAVING and ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// failed
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist, which changes it to ERROR_SAVING when
				// nothing is loaded or the filename is null or empty.
				persistStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

}
