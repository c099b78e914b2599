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

/**
 * Service that loads, expands and saves the current <code>Playlist</code>
 * and reports its progress through local broadcasts.
 * 
 * @see Playlist
 */
public class Podcast36997_PlaylistManager extends IntentService {
	/**
	 * Requests the <code>PlaylistManager</code> to load a <code>Playlist</code>.
	 * The <code>Playlist</code> loaded with this Action will replace the
	 * existing <code>Playlist</code>.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.action.LOAD";

	/**
	 * Requests the <code>PlaylistManager</code> to expand the content of its
	 * <code>Playlist</code>. The <code>Playlist</code> expanded with this
	 * Action will replace the existing <code>Playlist</code>.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.action.EXPAND";

	/**
	 * Requests the <code>PlaylistManager</code> to save its current
	 * <code>Playlist</code> to a file.
	 */
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.action.SAVE";

	/**
	 * Requests the <code>PlaylistManager</code> to cancel an in-progress
	 * <i>Load</i> or <i>Expand</i> operation.
	 */
	private static final String ACTION_CANCEL_OPERATION = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast after <code>Playlist</code> has successfully loaded. The
	 * filename and Playlist ID of the <code>Playlist</code> are passed to any
	 * <code>BroadcastReceiver</code> that is listening for this broadcast.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast after <code>Playlist</code> has failed to load. The filename,
	 * and <code>PlaylistStatus</code> of the <code>Playlist</code> are passed
	 * to any <code>BroadcastReceiver</code> that is listening for this broadcast.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast after <code>Playlist</code> has been successfully expanded. The
	 * Playlist ID of the expanded <code>Playlist</code> is passed to any
	 * <code>BroadcastReceiver</code> that is listening for this broadcast.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast after <code>Playlist</code> has been successfully saved. The
	 * filename is passed to any <code>BroadcastReceiver</code> that is
	 * listening for this broadcast.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast when a <i>Load</i>, <i>Save</i> or <i>Expand</i> operation on a
	 * <code>Playlist</code> fails or is cancelled. The <code>PlaylistStatus</code>
	 * of the <code>PlaylistManager</code> is passed to any
	 * <code>BroadcastReceiver</code> that is listening for this broadcast.
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.broadcast.ERROR";

	/** Filename extra in <code>Intents</code> */
	private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME";

	/** Playlist ID extra in <code>Intents</code> */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.PLAYLIST_ID";

	/** Files resource Id extra in <code>Intents</code> <i>see</i> ACTION_EXPAND_PLAYLIST */
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID";

	/** Titles resource Id extra in <code>Intents</code> <i>see</i> ACTION_EXPAND_PLAYLIST */
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID";

	/** Descriptions resource Id extra in <code>Intents</code> <i>see</i> ACTION_EXPAND_PLAYLIST */
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Track types resource Id extra in <code>Intents</code> <i>see</i> ACTION_EXPAND_PLAYLIST */
	private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Maximum age (in milliseconds) of the cached file, in <code>Intents</code> */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** <code>PlaylistStatus</code> in <code>Intents</code> */
	private static final String EXTRA_STATUS = "com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS";

	/** If TRUE, automatically saves a <code>Playlist</code> immediately after the <i>Expand</i> operation */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the <code>SharedPreferences</code> holding the status */
	private static final String PREFS_NAME = "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager";

	/** <code>PlaylistStatus</code> key in <code>SharedPreferences</code> */
	private static final String PREF_STATUS = "STATUS";

	/** <code>Playlist</code> loader */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** <code>Playlist</code> expander */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Current <code>Playlist</code>, as last loaded or expanded by the
	 * <code>PlaylistManager</code>.
	 * 
	 * <i>see</i>: ACTION_LOAD_PLAYLIST <i>see</i>: ACTION_EXPAND_PLAYLIST <i>see</i>: ACTION_SAVE_PLAYLIST
	 */
	private static Playlist mCurrentPlaylist;

	/** Broadcast Manager */
	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Whether a <i>Cancel</i> Action has been received. If this flag is set to
	 * True, in-progress <i>Load</i> or <i>Expand</i> operations are aborted.
	 */
	private volatile boolean bCancelled;

	/**
	 * Current <code>PlaylistManager</code> status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor.
	 */
	public Podcast36997_PlaylistManager() {
		// The name labels the single worker thread; queued Intents are handled on it one at a
		// time, in arrival order.
		super("Podcast36997_PlaylistManager");
	}

	/**
	 * Static method for creating an <code>Intent</code> to load a
	 * <code>Playlist</code>.
	 * 
	 * @param context
	 * @param strFileName
	 * @return
	 */
	static Intent createLoadIntent(Context context, String strFileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST);
		intent.setClass(context, Podcast36997_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, strFileName);
		// A max age of 0 turns off the age check in loadPlaylist, so loads started from here
		// accept the cached file however old it is. Without this extra, onHandleIntent uses one
		// day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads a <code>Playlist</code> with a <code>PlaylistLoader</code>.
	 * 
	 * @param strFileName
	 *          File name of the requested <code>Playlist</code>
	 * @param maxAge
	 *          Maximum age (in milliseconds) of the cached <code>Playlist</code>.
	 *          Values of 0 or less disable the age check.
	 * @return <code>Playlist</code> instance, or null if it is stale, could
	 *         not be loaded, or loading was stopped.
	 */
	private Playlist loadPlaylist(String strFileName, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading starts. Example: with maxAge 3600000 and a file
				// stamped two hours earlier, age is 7200000, so the result is STALE and null.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, strFileName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// A failed load ends as ERROR_LOADING; the caller checks the cancel flags and
					// turns a cancelled one into CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Check the initial cached file's age.
				long age = now - playlistLoader.timestamp;
				// A negative age, meaning the timestamp is in the future, also counts as stale,
				// but only when maxAge is above 0.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about playlists that passed the age check.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * One-stop-shop for getting the current status of the
	 * <code>PlaylistManager</code>. The value is read from
	 * <code>SharedPreferences</code> so that the caller can determine if a
	 * static instance is, or was, busy with a particular operation.
	 * 
	 * @param ctx
	 *          Any class that inherits from <code>ContextWrapper</code>
	 * @return <code>PlaylistStatus</code> instance
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException for a stored name that matches no
			// constant. Renaming a PlaylistStatus constant therefore affects values already saved.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the action prefix to <code>AndroidManifest.xml</code>
	 * filter names.
	 * 
	 * @return String
	 */
	public static String getActionPrefix() {
		// Every ACTION and BROADCAST constant above starts with this prefix; the EXTRA keys do
		// not. Keep them in step.
		return "com.mivorio.dev453956.app961101.Podcast36997.PlaylistManager.";
	}

	/**
	 * Getter
	 * 
	 * @return <code>Playlist</code>
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so the playlist outlives each service instance that IntentService
		// creates and destroys.
		return mCurrentPlaylist;
	}

	/**
	 * Setter
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		mCurrentPlaylist = playlist;
	}

	/**
	 * One-stop-shop for determining if an <i>Expand</i> operation is being performed.
	 * 
	 * @param ctx
	 *          Any class that inherits from <code>ContextWrapper</code>
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * One-stop-shop for determining if a <i>Load</i> or <i>Expand</i> operation
	 * is being performed.
	 * 
	 * @param ctx
	 *          Any class that inherits from <code>ContextWrapper</code>
	 * @return boolean
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// An Expand counts as loading as well.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * One-stop-shop for determining if a <i>Save</i> or <i>Expand</i> operation
	 * is being performed.
	 * 
	 * @param ctx
	 *          Any class that inherits from <code>ContextWrapper</code>
	 * @return boolean
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// An Expand counts as saving because it may save right after expanding.
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Prepares the <code>PlaylistManager</code> for use.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, since onHandleIntent and broadcastError send through it.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops running loaders and expanders. A loader is left alone while saving.
	 */
	@Override
	public void onDestroy() {
		// savePlaylist reuses playlistLoader for writing, so it is not cancelled while a save is
		// in progress. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the
	 * {@link Podcast36997_PlaylistManager#ACTION_LOAD_PLAYLIST},
	 * {@link Podcast36997_PlaylistManager#ACTION_EXPAND_PLAYLIST}, and
	 * {@link Podcast36997_PlaylistManager#ACTION_SAVE_PLAYLIST} actions. If no
	 * valid action is passed in the <code>Intent</code>, the service does
	 * nothing.
	 * 
	 * @param intent
	 *          An <code>Intent</code> to be processed by the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The service may be handed a null Intent; it is ignored.
		if (intent != null) {
			// A Cancel stops the operation in progress, not the ones handled after it.
			bCancelled = false;
			playlistExpander = null;
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so other readers see the
				// service as busy straight away.
				setStatus(PlaylistStatus.LOADING);
				String strFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (strFileName != null && !"".equals(strFileName)) {
					Playlist playlist = loadPlaylist(strFileName, maxAge);
					// A cancel from any source drops the result, even if a playlist was fully
					// loaded.
					if (!bCancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadIntent = new Intent();
								broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on a successful load.
								// Stale or failed loads keep the previous one.
								mCurrentPlaylist = playlist;

								broadIntent.putExtra(EXTRA_FILENAME, strFileName);
								broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								mBroadcastManager.sendBroadcast(broadIntent);
							}
						}
						else {
							Intent broadIntent = new Intent();
							broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadIntent.putExtra(EXTRA_STATUS, status.name());
							broadIntent.putExtra(EXTRA_FILENAME, strFileName);
							mBroadcastManager.sendBroadcast(broadIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFileName, null);
					}
				}
				else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFileName, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always works on the current playlist. With none loaded,
				// ERROR_EXPANDING is broadcast without a Playlist ID.
				Playlist expandedPlaylist = mCurrentPlaylist;
				String strPlaylistID = null;
				if (expandedPlaylist != null) {
					strPlaylistID = expandedPlaylist.id;
					// All four resource IDs default to 0. getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply all four.
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean bSaveCurPlaylistAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME))
					    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (bCancelled) // Cancelled before expanding started.
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					}
					else {
						if (expandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
								if (playlistExpander != null) {
									String[] playlistFiles = resources.getStringArray(playlistFilesResId);
									String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
									String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
									String[] playlistTracktypes = resources.getStringArray(playlistTrackTypesResId);
									playlistExpander.author = expandedPlaylist.author;
									playlistExpander.imageUrl = expandedPlaylist.imageUrl;
									playlistExpander.description = expandedPlaylist.description;
									playlistExpander.link = expandedPlaylist.link;
									playlist = playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTracktypes)
									    .build();
								}
							}
						}
					}
					if (!(playlistExpander != null && playlistExpander.isCancelled())) {
						// Broadcast a successful Expand only at this point, so that partially-expanded
						// Playlists are never sent to Activities or the AudioService.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion;
							// mCurrentPlaylist becomes the expanded one below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (playlist != null) {
								Intent broadIntent = new Intent();
								broadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								mCurrentPlaylist = playlist;
								broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								mBroadcastManager.sendBroadcast(broadIntent);
							}
							// The save runs after the EXPANDED broadcast. The stored status then
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							if (bSaveCurPlaylistAfterExpanding) {
								savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, strPlaylistID);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, strPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is stored even if savePlaylist then rejects the playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(mCurrentPlaylist, fileName);
			}
			else if (ACTION_CANCEL_OPERATION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles the <i>Cancel</i> Action immediately, before queued Intents are
	 * processed.
	 * 
	 * @param intent
	 * @param flags
	 * @param startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_OPERATION.equals(action)) {
				// This runs on the main thread while the worker may be mid-operation. The volatile
				// fields carry the cancel over to it.
				bCancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
			}
		}
		// The Cancel Intent still goes to super and is queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set the status and store it in <code>SharedPreferences</code>.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status rather than the stored value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				ed.commit();
			}
		}
	}

	/**
	 * Save a <code>Playlist</code> to a file and broadcast related
	 * <code>Intents</code>.
	 * 
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent broadIntent = new Intent();
					broadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadIntent.putExtra(EXTRA_FILENAME, fileName);
					mBroadcastManager.sendBroadcast(broadIntent);
					// Returning here skips the error path below, which is reached only on invalid
					// input or an IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Broadcast an error together with the current status.
	 */
	private void broadcastError(String fileName, String strPlaylistID) {
		Intent broadIntent = new Intent();
		broadIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell a cancel from a failure.
		broadIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (strPlaylistID != null) {
			broadIntent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistID);
		}
		mBroadcastManager.sendBroadcast(broadIntent);
	}
}
