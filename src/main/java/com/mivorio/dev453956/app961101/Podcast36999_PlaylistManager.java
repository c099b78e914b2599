/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one request at a time.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, and each
 * outcome goes out as a local broadcast. A load reads a file through PlaylistLoader and rejects it
 * if it is too old. An expand builds a new playlist from the current one's metadata plus four
 * string-array resources and can then save it. The result of a load or expand is held in the
 * static currentPlaylist for the rest of the app. Cancel intents act in onStartCommand, so they
 * reach a request that is already running.
 */
package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app961101.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app961101.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36999_PlaylistManager extends IntentService {
	/**
	 * This string is both the SharedPreferences file name and the prefix of every action and
	 * broadcast string.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev453956.app961101.Podcast36999.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String BROADCAST_ACTION_PREFIX = PREFS_NAME + ".broadcast";

	private static final String ACTION_LOAD   = PREFS_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE   = PREFS_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

	private static final String EXTRA_PREFIX           = "com.mivorio.dev453956.app961101.PlaylistManager.";
	private static final String EXTRA_FILENAME         = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS           = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED     = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED   = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
 	public static final String BROADCAST_ACTION_PLAYLIST_SAVED      = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
 	public static final String BROADCAST_ACTION_ERROR               = BROADCAST_ACTION_PREFIX + ".ERROR";
 	
 	
 	/**
 	 * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
 	 * after the service stops. Only a successful load or expand, or setCurrentPlaylist, replaces
 	 * it.
 	 */
 	private static Playlist currentPlaylist = null;	
 	
 	private LocalBroadcastManager localBroadcastManager;
 	
 	/**
 	 * In-memory copy of the persisted status, kept in step by setStatus; broadcastError and the
 	 * NOT_LOADED broadcast send its name.
 	 */
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	/**
 	 * Set by a cancel and cleared when the next request starts, so only the load or expand under
 	 * way reports as cancelled.
 	 */
 	private volatile boolean cancelled;
 	/**
 	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
 	 * onHandleIntent uses them on the worker thread.
 	 */
 	private volatile PlaylistLoader   playlistLoader;
 	private volatile PlaylistExpander playlistExpander;
 	
    public Podcast36999_PlaylistManager() {
		super("Podcast36999_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when the max age is above zero.
     */
    static Intent createLoadIntent(final Context context, final String filename){
    	Intent intent = new Intent(Podcast36999_PlaylistManager.ACTION_LOAD, null, context, Podcast36999_PlaylistManager.class);
    	intent.putExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Podcast36999_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 0L); // always load
    	
    	return intent;
    }
    
    
    /**
     * Returns null on any failure and records the cause in status: NOT_FOUND, ERROR_LOADING or
     * STALE. On success it records FRESH. The loader is stored in the field so that a cancel can
     * reach it.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisec) {
    	Playlist playlist = null;
    	
    	playlistLoader = new PlaylistLoader();
    	if(playlistLoader != null) {
	    	try{
	    		// Taken before the load, so time spent reading the file does not count toward the
	    		// playlist's age.
	    		final long now = System.currentTimeMillis();
	    	
		    	playlistLoader.load(this, filename);

		    	if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
		    		// A failed load ends as ERROR_LOADING; the caller reports a cancelled one.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		return playlist;
		    	}
		    	
		    	long age = now - playlistLoader.timestamp;
		    	// Example: with the one-day default of 86400000 ms and a timestamp 25 hours old,
		    	// age is 90000000, which is above the limit, so the status is STALE. A timestamp
		    	// in the future gives a negative age and is also treated as stale.
		    	if(maxAgeMillisec > 0 && (age < 0L || age > maxAgeMillisec )) {
		    		setStatus(PlaylistStatus.STALE);
		    		return null;
		    	}
		    	
		    	playlist = playlistLoader.readPlaylist(this);
		    	
		    	setStatus(PlaylistStatus.FRESH);
		    	// AudioService hears of the new playlist before onHandleIntent sends the LOADED
		    	// broadcast.
		    	AudioService.onPlaylistLoaded(playlist);
		    	
	    	}catch (FileNotFoundException e){
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}catch(IOException e){
		    	e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
		    }

    	}
    	return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so static callers see the status without a
	 * service instance; it is UNKNOWN if nothing was ever written. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    public static String getPrefix(){
    	return Podcast36999_PlaylistManager.PREFS_NAME + '.';
    }
    
	static void setCurrentPlaylist(final Playlist playlist){
		Podcast36999_PlaylistManager.currentPlaylist = playlist;
	}
	
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. A successful save
     * returns early after the SAVED broadcast, and an IOException falls through to the shared
     * error tail.
     */
    private void savePlaylist(final Playlist playlist, final String filename){
    	if(playlist == null || filename == null || "".equals(filename)){
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}else{
    		setStatus(PlaylistStatus.SAVING);
		
    		// Replaces the loader field, so a cancel arriving now marks this saver; onDestroy
    		// holds back while status is SAVING.
    		playlistLoader = new PlaylistLoader(playlist);
    		if(playlistLoader == null){
    			return;
    		}
    		try{
    			playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			
    			Intent intent = new Intent();
    			intent.setAction(Podcast36999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			
   				intent.putExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME, filename);

   				localBroadcastManager.sendBroadcast(intent);
				return;
    		}catch(IOException e){
    			e.printStackTrace();
    		}
    		
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * The field is set first so that a broadcastError sent right after carries the new value.
     * commit writes synchronously, so a getStatus call that follows sees it.
     */
    private void setStatus(final PlaylistStatus status){
    	this.status = status;
		
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null){
		
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null){
    			editor.putString(STATUS, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The status name tells receivers why it failed; the filename and playlist id are attached
     * only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId){
		Intent intent = new Intent();
		intent.setAction(Podcast36999_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast36999_PlaylistManager.EXTRA_STATUS, status.name());

		if(filename != null){
			intent.putExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intent.putExtra(Podcast36999_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
    }
	
    static Playlist getCurrentPlaylist(){
    	return Podcast36999_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These helpers all compare the persisted status, so they can be called from any component
     * with a context.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper){
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper){
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper){
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate(){
    	super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy(){
    	// A running or pending loader is marked cancelled unless a save is under way, so shutdown
    	// does not cut a save short; a running expander is always cancelled.
    	if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null){
			// Resetting both per request means a cancel or an expander left over from an earlier
			// request cannot turn this one into a cancelled one.
			cancelled = false;
			playlistExpander = null;
			final String action = intent.getAction();

			if(Podcast36999_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename   = intent.getStringExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME);
				// If the extra is missing, the limit defaults to one day; createLoadIntent always
				// passes 0.
				final long maxAgeMillis = intent.getLongExtra(Podcast36999_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 86400000L);
				
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING even though loadPlaylist had set ERROR_LOADING.
				if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;					
				}else if(playlist == null){
					// The status extra tells receivers why nothing loaded, for example STALE or
					// NOT_FOUND.
					Intent intent2 = new Intent();
					intent2.setAction(Podcast36999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(Podcast36999_PlaylistManager.EXTRA_STATUS, status.name());
					intent2.putExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(intent2);
					
				}else{
					if(playlist != null){
						Intent intent2 = new Intent();
						intent2.setAction(Podcast36999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a playlist was actually read.
						Podcast36999_PlaylistManager.currentPlaylist = playlist;
						intent2.putExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME, filename);
						intent2.putExtra(Podcast36999_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						localBroadcastManager.sendBroadcast(intent2);
					}
				}
			}else if(Podcast36999_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		
				Playlist playlist = null;
			
				// A local snapshot, so a setCurrentPlaylist call during the expand does not change
				// which playlist is expanded.
				final Playlist currentPlaylist = Podcast36999_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null){
					final String currentPlaylistId = currentPlaylist.id;

					// Each id must name a string-array resource, or getStringArray below throws
					// Resources.NotFoundException.
					final int filesResId         = intent.getIntExtra(Podcast36999_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId        = intent.getIntExtra(Podcast36999_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId  = intent.getIntExtra(Podcast36999_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId    = intent.getIntExtra(Podcast36999_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename        = intent.getStringExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME);
					// An empty filename disables the follow-up save; a null one gets through here,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(filename) ? false:intent.getBooleanExtra(Podcast36999_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// This catches a cancel that arrived before the expander existed; the
					// onStartCommand call had nothing to mark.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}else{

						if(currentPlaylist != null){
							final Resources resources = getResources();
							if(resources != null){
								// The expander copies the current playlist's id, name, author,
								// description, image URL and link; only the tracks come from the
								// resources.
								playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if(playlistExpander != null){
									final String[] files        = resources.getStringArray(filesResId);
									final String[] titles       = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes   = resources.getStringArray(trackTypesResId);

									playlistExpander.author = currentPlaylist.author;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
									playlistExpander.link = currentPlaylist.link;
									
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// This catches a cancel that arrived while the tracks were being added.
					if(playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					
					if(playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was expanded, before
						// currentPlaylist is replaced by the result whose id the broadcast
						// carries.
						AudioService.onPlaylistExpanded(currentPlaylist);
							
						if(playlist != null){
							Intent intent2 = new Intent();
							intent2.setAction(Podcast36999_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast36999_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(Podcast36999_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(intent2);
						}
							
						// The save runs in the same request, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpand){
							savePlaylist(playlist, filename);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}			
				// With no current playlist there is nothing to expand, so the error carries no
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
					
			}else if (Podcast36999_PlaylistManager.ACTION_SAVE.equals(action)) {
				// This status may at once become ERROR_SAVING if there is no current playlist or
				// no filename.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Podcast36999_PlaylistManager.currentPlaylist, intent.getStringExtra(Podcast36999_PlaylistManager.EXTRA_FILENAME));
				
			}else if (Podcast36999_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		if(intent != null){
			final String action = intent.getAction();
			if(Podcast36999_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null){
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null){
					playlistExpander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

}
