/*
 * Activity that lists a podcast playlist's episodes and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * directly from the track resource arrays or requested from Podcast37002_PlaylistManager. The
 * manager loads, expands and saves it, reports back by local broadcasts to
 * PlaylistManagerReceiver, and hands playlists over through its static current playlist. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds, unregisters and
 * drops cacheService. CacheRefreshTask reconciles cache records with files and playback in the
 * background, and context-menu group ids route per-track actions to onContextItemSelected.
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

import com.mivorio.dev453956.app961101.AudioService.PlaybackState;
import com.mivorio.dev453956.app961101.CacheItem.CacheState;
import com.mivorio.dev453956.app961101.Playlist.AdvanceReason;
import com.mivorio.dev453956.app961101.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app961101.Playlist.PlaylistSource;
import com.mivorio.dev453956.app961101.Playlist.RepeatMode;
import com.mivorio.dev453956.app961101.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the transport buttons, the episode rows and the per-row context
 * menu; refreshList passes this three times to EpisodeAdapter for those roles.
 */
public class Podcast37002
  extends MivorioActivity
  implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener
{
  /**
   * Background pass over every playlist track that brings the cache service's records in line with
   * the files on storage and, when the audio service is bound, with what is playing. It returns
   * TRUE when any record was changed, and onPostExecute redraws the list only then. isCancelled is
   * checked before each track, so startCacheRefresh and onStop can stop a pass midway.
   */
  final class CacheRefreshTask
          extends AsyncTask
  {
    public CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] paramArrayOfParams) {
      // Set by every branch that writes a flag or status, so a pass that changes nothing costs no
      // redraw.
      boolean bool = false;
      // Read once into a local, so the loop keeps the instance it started with even if onStop
      // nulls the field meanwhile.
      final AudioCacheService cacheService = Podcast37002.this.cacheService;
      AudioItem audioitem;
      if ((playlist != null) && (cacheService != null)) {
          CacheState cachestate;
          // Storage state is sampled once per pass, not once per track.
          boolean isExtStorageAvailable = FileUtils.isExternalStorageAvailable();
          boolean isExtStorageMounted = FileUtils.isExternalStorageMounted();
          if(audioService != null) {
            boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
            // When this playlist is not the service's, trackPlaying below never decides anything,
            // because each use pairs it with isCurrentPlaylistPlaying.
            if(isCurrentPlaylistPlaying) {
                audioitem = audioService.getCurrentItem();
            }
            else {
                audioitem = AudioItem.empty();
            }
            int numTracks = playlist.size();

            for(int i=0; i<numTracks && !isCancelled(); i++) {
                AudioItem audioitem1 = playlist.getItem(i);
                if(audioitem1 != null) {
                    String trackUri = audioitem1.uri;
                    boolean trackPlaying = audioitem1.isSameAs(audioitem);
                    if(cacheService.isTracked(trackUri)) {
                        CacheItem cacheitem = cacheService.getItem(trackUri);
                        boolean fileExists;
                        // A record flagged as downloaded loses the flag when its file is gone, its
                        // storage is unavailable, or its file name is null or empty; the URI stays
                        // tracked.
                        if(cacheitem.downloaded) {
                            fileExists = (isExtStorageAvailable &&
                                          cacheService != null &&
                                          cacheitem.fileName != null &&
                                          cacheitem.fileName.length() > 0 &&
                                          (new File(cacheService.getFilePath(cacheitem.fileName))).exists());
                            if(!fileExists) {
                                cacheService.setFlag(trackUri, false);
                                bool = true;
                            }
                        }
                        else if(cacheitem.state == CacheState.DOWNLOADED) {
                            fileExists = (isExtStorageAvailable &&
                                          cacheService != null &&
                                          cacheitem.fileName != null &&
                                          cacheitem.fileName.length() > 0 &&
                                          (new File(cacheService.getFilePath(cacheitem.fileName))).exists());
                            if(fileExists) {
                                cacheService.setFlag(trackUri, true);
                            }
                            else {
                                cacheService.setStatus(trackUri, CacheState.NONE);
                            }
                            bool = true;
                        }

                        cachestate = cacheitem.state;
                        // A QUEUED download is enqueued again only while external storage is
                        // mounted, and only for remote tracks that are not live streams.
                        if(isExtStorageMounted && (cachestate == CacheState.QUEUED)) {
                            if(audioitem1.isRemote() && !audioitem1.source.isLiveStream()) {
                                cacheService.enqueueDownload(audioitem1.uri, false);
                            }
                        }
                        else if(cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) {
                            if(!isCurrentPlaylistPlaying || !trackPlaying) {
                                cacheService.setStatus(trackUri, CacheState.STOPPED);
                                bool = true;
                            }
                        }
                    }
                    // The current track's record is rewritten from the service's live state:
                    // STREAMING or PLAYING while playing, PAUSED while paused. Any other service
                    // state leaves the record as the earlier checks left it.
                    if(isCurrentPlaylistPlaying && trackPlaying) {
                        if(audioService.isPlaying()) {
                            if(audioService.isStreaming()) {
                                cachestate = CacheState.STREAMING;
                            }
                            else {
                                cachestate = CacheState.PLAYING;
                            }
                            cacheService.setStatus(trackUri, cachestate);
                            bool = true;
                        }
                        else if(audioService.isPaused()) {
                            cacheService.setStatus(trackUri, CacheState.PAUSED);
                            bool = true;
                        }
                    }
                }
            }
          }
          else {
            // audioService not available, update file download status
            int numTracks = playlist.size();
            // Without the audio service only the file checks run; playback statuses are left as
            // they are.
            for(int i=0; i<numTracks && !isCancelled(); i++) {
                AudioItem audioitem1 = playlist.getItem(i);
                if(audioitem1 != null) {
                    String trackUri = audioitem1.uri;
                    if(cacheService.isTracked(trackUri)) {
                        CacheItem cacheitem = cacheService.getItem(trackUri);
                        boolean fileExists;
                        if(cacheitem.downloaded) {
                            fileExists = (isExtStorageAvailable &&
                                          cacheService != null &&
                                          cacheitem.fileName != null &&
                                          cacheitem.fileName.length() > 0 &&
                                          (new File(cacheService.getFilePath(cacheitem.fileName))).exists());
                            if(!fileExists) {
                                cacheService.setFlag(trackUri, false);
                                bool = true;
                            }
                        }
                        else if(cacheitem.state == CacheState.DOWNLOADED) {
                            fileExists = (isExtStorageAvailable &&
                                          cacheService != null &&
                                          cacheitem.fileName != null &&
                                          cacheitem.fileName.length() > 0 &&
                                          (new File(cacheService.getFilePath(cacheitem.fileName))).exists());
                            if(fileExists) {
                                cacheService.setFlag(trackUri, true);
                            }
                            else {
                                cacheService.setStatus(trackUri, CacheState.NONE);
                            }
                            bool = true;
                        }
                    }
                }
            }
          }
      }
      else if(playlist != null) {
          AudioCacheService service = cacheService;
      }
      // Boxed so onPostExecute can cast the untyped AsyncTask result back to Boolean.
      return new Boolean(bool);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean boolObj = (Boolean) obj;
      // A cancelled pass, or one that changed nothing, leaves the list as drawn.
      if(!isCancelled() && boolObj.booleanValue() && recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
              adapter.notifyDataSetChanged();
          }
      }
    }
  }

  /**
   * Handles the cache service's local broadcasts between onStart and onStop. Status changes redraw
   * the list, and a finished load of either cache file restarts the reconciliation pass. Deletions
   * and errors surface as toasts.
   */
  public class AudioCacheServiceReceiver
          extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context paramContext, Intent intent)
    {
      String action = intent.getAction();

      // Any status change anywhere in the cache redraws every row; the broadcast is not filtered
      // by URI.
      if("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
              adapter.notifyDataSetChanged();
          }
      }
      else if("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
          String s = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
          if(s != null && s.length() > 0 && playlist != null) {
              playlist.indexOfUri(s);
          }
      }
      else if("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED".equals(action)) {
          String s = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FROM_URI");
          // The deletion toast appears only for a URI that is in this playlist, since indexOfUri
          // gives -1 for any other.
          if(s != null && s.length() > 0) {
              if(playlist != null && playlist.indexOfUri(s) != -1) {
                  Toast.makeText(Podcast37002.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
              }
          }
      }
      else if("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED".equals(action)) {
          String s = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.FILENAME");
          // Only the two files the cache connection preloads or activates count; a load of any
          // other file is ignored. The pass is started first and the list redrawn at once, so
          // loaded records show immediately and are redrawn again if the pass changes them.
          if(s != null && (s.equals("audio_cache.dat") || s.equals("Podcast37002_cache.dat"))) {
              startCacheRefresh();
              // refresh the list if possible
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          }
      }
      else if("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR".equals(action)) {
          String s = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
          // A null or empty message shows no toast.
          if(s != null && s.length() > 0) {
              Toast.makeText(Podcast37002.this, s, Toast.LENGTH_LONG).show();
          }
      }
    }

  }

  /**
   * Mirrors the audio service's broadcasts on screen, but only while this playlist is the
   * service's playlist. That test runs first on every broadcast.
   */
  public class AudioServiceReceiver
          extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context paramContext, Intent intent)
    {
      String action = intent.getAction();
      if(!isCurrentPlaylistPlaying()) {
          // a different playlist is playing
          return;
      }
      // A state change redraws every row.
      if("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.mivorio.dev453956.app961101.extra.STATE");
          intent.getIntExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 0);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) {
              adapter.notifyDataSetChanged();
          }
      }
      else if("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED".equals(action)) {
          // The position extra (0 when missing) moves the seek bar and is formatted into the
          // elapsed-time label. The label view is looked up on first use and then kept; without a
          // seek bar nothing is updated.
          if(seekBar != null) {
              int position = intent.getIntExtra("com.mivorio.dev453956.app961101.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              if(currentTimeView == null) {
                  currentTimeView = findViewById(R.id.time_current);
              }
              if(currentTimeView != null) {
                  currentTimeView.setText(TimeFormatter.formatMillis(position));
              }
          }
      }
      else if("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if("com.mivorio.dev453956.app961101.broadcast.ERROR".equals(action)) {
          String s = intent.getStringExtra("com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE");
          // A playback error replaces the title line through setStatusText, which also keeps it
          // for onSaveInstanceState.
          if(s != null) {
              setStatusText(s);
          }
      }
    }

  }

  /**
   * Reacts to the playlist manager's results. Load and expand results are read from the manager's
   * static current playlist rather than from the intent, so they reflect whatever the manager last
   * set there. A failed load starts an expansion from the resource arrays.
   */
  public class PlaylistManagerReceiver
          extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context paramContext, Intent intent)
    {
      String action = intent.getAction();

      if("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it asks whether the service holds no playlist
        // or holds the one shown before this load. Only then is the loaded playlist pushed to the
        // service below.
        boolean hasPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        RepeatMode drepeatmode = getRepeatMode();
        ShuffleMode dshufflemode = getShuffleMode();
        Playlist playlistThatLoaded = Podcast37002_PlaylistManager.getCurrentPlaylist();
        if(playlistThatLoaded != null) {
            playlist = playlistThatLoaded;
            // Every load takes the repeat mode from getRepeatMode and the shuffle mode from
            // getShuffleMode, whatever was saved.
            playlist.repeatMode = drepeatmode;
            playlist.shuffleMode = dshufflemode;
            // Syncing before refreshList lets the list open on the service's current track and
            // state. savePlaylist then hands the playlist, with the modes just set, to the manager
            // to save.
            syncWithAudioService(playlist);
            refreshList();
            savePlaylist();
            if(hasPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
        }
      }
      else if("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist, which builds the playlist from the
        // track resource arrays and shows the refresh progress.
        expandPlaylist();
      }
      else if("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as for a load, but without savePlaylist, since expandPlaylist already sent
        // SAVE_AFTER_EXPANDING. The refresh progress is hidden even when the manager has no
        // playlist to give.
        boolean hasPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        RepeatMode drepeatmode = getRepeatMode();
        ShuffleMode dshufflemode = getShuffleMode();
        Playlist playlistThatExpanded = Podcast37002_PlaylistManager.getCurrentPlaylist();
        if(playlistThatExpanded != null) {
            playlist = playlistThatExpanded;
            playlist.repeatMode = drepeatmode;
            playlist.shuffleMode = dshufflemode;
            syncWithAudioService(playlist);
            refreshList();
            if(hasPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
        }
        hideRefreshProgress();
      }
      else if("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.ERROR".equals(action)) {
        String s = intent.getStringExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.STATUS");
        if (s != null) {
            // valueOf throws IllegalArgumentException for any string that is not an exact constant
            // name.
            PlaylistStatus playliststatus = PlaylistStatus.valueOf(s);
            // Only ERROR_EXPANDING has an effect: it clears the refresh progress that
            // expandPlaylist showed. Save and load errors, and any other status, leave the screen
            // unchanged.
            switch (playliststatus) {
                case ERROR_SAVING:
                case ERROR_LOADING:
                    break;
                case ERROR_EXPANDING:
                    hideRefreshProgress();
                    return;
                default:
                    return;
            }
        }
      }
    }

  }

  /**
   * Registered for the ringtone service's two result broadcasts in onStart and removed in onStop.
   */
  public class SetRingtoneReceiver
          extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context paramContext, Intent intent)
    {
      String action = intent.getAction();

      if("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR".equals(action)) {
      }
    }

  }

  /**
   * Each of these three values is both a ringtone kind kept in pendingPermissionType and the
   * request code handed to requestPermissions. onRequestPermissionsResult can therefore switch on
   * the request code to pick the RingtoneManager type.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

  /**
   * Request code of the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Static, so one value serves every instance; it gates the download entries of the track context
   * menu.
   */
  private static boolean downloadEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * cacheBound is set once connected, and cacheBindRequested once bindService was called. onStart
   * binds only when both are false and onStop clears both, so each start binds at most once.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Latest reconciliation pass, kept so the next startCacheRefresh or onStop can cancel it.
   */
  private CacheRefreshTask cacheRefreshTask;

  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's text, saved in onSaveInstanceState and reapplied by
   * fillTrackInfoViews.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info lookup is running. It is saved across recreation, and onCreate then loads the
   * playlist with a max age of 0.
   */
  AudioItem pendingItem;
  /**
   * Running info lookup; the progress dialog's cancel and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose lookup gave nothing. isNewBadHtml compares against it, so
   * that stream is not fetched again.
   */
  volatile String lastBadHtml;

  /**
   * Whether the track resources describe an expandable playlist. It decides between the manager's
   * load and expand and a direct build from resources, and whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  private boolean startPlaybackPending;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem; // only applies at runtime, not stored/restored
  /**
   * True while refresh progress was requested before the refresh menu item existed;
   * onCreateOptionsMenu shows it once the item is there.
   */
  private boolean progressActive;
  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes it otherwise.
   */
  private boolean refreshNeeded;
  /**
   * True while the info dialog is open; its OK and cancel listeners clear it.
   */
  boolean showingInfo;

  private Playlist playlist;
  private CacheIndex cacheSource;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarColor;
  private String statusText;

  /**
   * -1 until onCreate looks up the app title index, which the share fallback text uses.
   */
  int appIndex = -1;
  /**
   * Ringtone kind and track waiting on a permission step, or -1 for none. They are saved in
   * onSaveInstanceState and restored in onCreate. Every end of the permission chain resets both to
   * -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Default play mode, read from PodcastPreferences in onStart.
   */
  private PlayerMode playerType = PlayerMode.STREAM;
  private Toast toast = null;

  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;

  /**
   * Same bound and requested pair as for the cache service, used by onStart, playTrack and onStop.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  /**
   * Switches for the context-menu actions; of these, only share starts enabled.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  // whether the current time is shown on the next blink
  private boolean currentTimeHidden = false;

  /**
   * Bound to the looper of the thread that constructs the activity, which is the main thread.
   * showTrackInfo and the lookup callbacks can therefore post dialog work to it from any thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
   * onServiceConnected and refreshList first has both a playlist and the service plays it, then
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect, reconciles playlists with the service. A non-empty service playlist that matches
   * this one replaces the local instance, so the list and the service share one object. A null or
   * empty service playlist receives this one, and a different non-empty one is left alone. A cache
   * pass then starts and any pending auto-play track is played.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioBound = true;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
        }
        startCacheRefresh();
        // Auto-play waits for the service because playTrack needs it; the index is used once and
        // then cleared.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };

  /**
   * On connect, preloads the shared cache file and makes this activity's own file active. It then
   * hands the service to the adapter as its cache index and starts a reconciliation pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // onStart makes the same pair of calls when already bound, so each start ends with both
      // files set.
      cacheService.preloadFile("audio_cache.dat");
      cacheService.setActiveFile("Podcast37002_cache.dat");
      // The playlist is marked active only when the service's playlist matches this one.
      if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist())) {
        audioService.setPlaylistActive(true);
      }
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheIndex(cacheService);
      }
      startCacheRefresh();
    }

    // The adapter's cache index is cleared so the adapter does not keep the lost service.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheSource = null;
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheIndex((CacheIndex) null);
      }
    }
  };

  /**
   * Each tick flips the elapsed-time label between visible and invisible, and currentTimeHidden
   * records which state comes next.
   */
  private BlinkTimer currentTimeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(currentTimeHidden ? View.VISIBLE : View.INVISIBLE);
        currentTimeHidden = !currentTimeHidden;
      }
    }
  });

  /**
   * Polls the service's position and reschedules itself every 1000 ms, but only while the service
   * is playing. The loop therefore ends by itself on pause or stop and must be posted again to
   * restart. A position of -1 shows 0:00 on the label.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if(audioService != null) {
          if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              if (currentTimeView == null) {
                  currentTimeView = findViewById(R.id.time_current);
              }
              if (currentTimeView != null) {
                  currentTimeView.setText(TimeFormatter.formatMillis(position));
              }
            } else {
              seekBar.setProgress(position);
              if (currentTimeView == null) {
                  currentTimeView = findViewById(R.id.time_current);
              }
              if (currentTimeView != null) {
                  currentTimeView.setText("0:00");
              }
            }
            if(audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
      }
    }
  };

  /**
   * Builds the PendingIntent that asks AudioService to play one track of this playlist, used for
   * download and play. PendingIntents with equal actions and the same request code share one
   * stored intent whatever their extras. Callers therefore pass a fresh code
   * (onContextItemSelected uses RequestCodes.next()), so each track keeps its own TRACK_INDEX. The
   * nested load intent gets its own fresh code for the same reason.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    Intent intent = new Intent("com.mivorio.dev453956.app961101.audio.action.PLAY", null, context,
            AudioService.class);
    intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
    // A null playlist only omits the id; the other extras are still set.
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast37002_PlaylistManager.getActionPrefix());
    // A null or empty title is left out.
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev453956.app961101.extra.TITLE", title);
    }
    // Gives the service a PendingIntent that starts the manager's LOAD of the same JSON playlist
    // file.
    Intent loadIntent = Podcast37002_PlaylistManager.buildLoadIntent(context, "Podcast37002_playlist.json");
    intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Before API 23 there is no per-app check, so the method returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Maps a RingtoneManager type to its display name for the toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringID = 0;
    switch(ringtoneType) {
      case(RingtoneManager.TYPE_RINGTONE):
        stringID = R.string.ringtone;
        break;
      case(RingtoneManager.TYPE_NOTIFICATION):
        stringID = R.string.notification_sound;
        break;
      case(RingtoneManager.TYPE_ALARM):
        stringID = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringID);
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode dshufflemode = ShuffleMode.SEQUENTIAL;
    if (dshufflemode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      dshufflemode = ShuffleMode.SEQUENTIAL;
    }
    return dshufflemode;
  }

  /**
   * The repeat mode last chosen, which setRepeatMode stores; OFF when none is.
   */
  private RepeatMode getRepeatMode() {
    return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", MODE_PRIVATE)
            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }

  /**
   * Stores the first fully visible row, which refreshList scrolls back to, plus the playlist's
   * playback state and current index. findFirstCompletelyVisibleItemPosition gives -1 when no row
   * is fully visible, and that is stored as 0. commit writes synchronously, so the values are on
   * disk before the call returns.
   */
  private void savePosition() {
    if(layoutManager != null) {
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                if(playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
  }

  /**
   * True when the bound service's playlist matches this one, whether or not audio is playing;
   * false while unbound or without a playlist.
   */
  private boolean isCurrentPlaylistPlaying() {
      if(audioService != null) {
          return (playlist != null) &&
                 (playlist.matches(audioService.getPlaylist()));
      }
      return false;
  }

  /**
   * Asks the manager to load the saved JSON playlist, passing how old the file may be; the result
   * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example:
   * onCreate normally passes 86400000 ms (24 hours), and 0 when a track-info dialog was open or a
   * lookup pending.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    final String actionPrefix = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.action.";
    Intent intent = new Intent(actionPrefix + "LOAD", null, this, Podcast37002_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME", "Podcast37002_playlist.json");
    intent.putExtra("com.mivorio.dev453956.app961101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(intent);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * True for a non-null URI that differs from lastBadHtml. Example: after stream A failed, A gives
   * false and B gives true; with lastBadHtml null, any non-null URI gives true.
   */
  private boolean isNewBadHtml(String html) {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * Fills the info fields from the item and, for a stream, from its StreamInfo, then swaps
   * progress dialog 3 for info dialog 2. The work is posted to the main-thread handler so lookup
   * callbacks may call this from another thread. resetTrackInfo runs first, so the finished
   * request is no longer saved or cancelled.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    resetTrackInfo();
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String sep = System.getProperty("line.separator");
          if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            // A non-empty song title is appended below the item title after two line separators,
            // and an empty one leaves just the item title. The stream block lists the online
            // status, then the listener counts and the bitrate, one per line.
            trackTitle = (streamInfo.getSongTitle().length() > 0 ? item.title + sep + sep + streamInfo.getSongTitle() : item.title);
            trackShoutcast =
                    getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + sep +
                            getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + sep +
                            getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + sep +
                            getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
          } else {
            // Without stream data all stream-only fields are blank, so fillTrackInfoViews hides
            // their sections.
            trackTitle = item.title;
            trackShoutcast = "";
          }
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          prepareTrackInfoDialog();
          showingInfo = true;

          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Ends the track-info request: task and pending item are dropped, so a finished request is
   * neither saved nor cancelled.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingItem = null;
  }

  /**
   * A new info dialog starts at the top of its text.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Builds the share line for a track. Album, artist and date go in parentheses after the title
   * when any is present, then a space and the URI follow, and R.string.listening_to wraps the
   * result. Example: title "Ep 1", album "A", artist "B", no date, URI "u" gives "Ep 1 (A, B) u";
   * with only the artist it gives "Ep 1 (B) u". A track without a title uses just its URI, and a
   * null item gives empty text.
   */
  private String formatNowPlaying(AudioItem nowPlayingItem) {
      String nowPlayingText = "";
      if(nowPlayingItem != null) {
          String title = nowPlayingItem.title;
          if((title != null) && (title.length() > 0)) {
              String album = nowPlayingItem.album;
              String artist = nowPlayingItem.artist;
              String date = nowPlayingItem.date;
              boolean hasAlbum = (album != null) && (album.length() > 0);
              boolean hasArtist = (artist != null) && (artist.length() > 0);
              boolean hasDate = (date != null) && (date.length() > 0);
              if(hasAlbum || hasArtist || hasDate) {
                  title += " (";
                  if(hasAlbum) {
                      title += album;
                      if(hasArtist) {
                          title += ", " + artist;
                      }
                      if(hasDate) {
                          Date dateObj = DateParser.parse(date);
                          // A date the parser cannot read (null) is shared as it stands.
                          final String dateText = ", " + (dateObj != null ? DateUtils.formatDateTime(this, dateObj.getTime(), 524304) : date);
                          title += dateText;
                      }
                  }
                  else if(hasArtist) {
                      title += artist;
                      if(hasDate) {
                          Date dateObj = DateParser.parse(date);
                          final String dateText = ", " + (dateObj != null ? DateUtils.formatDateTime(this, dateObj.getTime(), 524304) : date);
                          title += dateText;
                      }
                  }
                  else {
                      // With only a date, the parentheses hold the date with no leading comma.
                      if(hasDate) {
                          Date dateObj = DateParser.parse(date);
                          final String dateText = dateObj != null ? DateUtils.formatDateTime(this, dateObj.getTime(), 524304) : date;
                          title += dateText;
                      }
                  }
                  title += ")";
              }
              // The title is non-empty on this path, so the space before the URI is always added.
              if(title.length() > 0) {
                  title += " ";
              }
              title += nowPlayingItem.uri;
              nowPlayingText = title;
          }
          else {
              String path = nowPlayingItem.uri;
              if((path != null) && (path.length() > 0)) {
                  nowPlayingText = nowPlayingItem.uri;
              }
              else {
                  nowPlayingText = "";
              }
          }
      }
      return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Makes trackIndex current, hands the playlist to the service and starts its play action for
   * that index. A stored cache progress of 0 or more is sent as SEEK_TO; a negative value sends no
   * seek. Nothing starts when the adapter has no item at that index or the service is not bound.
   */
  private void playTrack(int trackIndex) {
      if(playlist != null) {
          playlist.setCurrentIndex(trackIndex);
      }

      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
          item = (AudioItem)adapter.getItem(trackIndex);
      }
      if ((item != null) && (audioService != null)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setPlaylistActive(true);
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", trackIndex);
          if(cacheService != null) {
              int seekPos = cacheService.getProgress(item.uri);
              if(seekPos >= 0) {
                  intent.putExtra("com.mivorio.dev453956.app961101.extra.SEEK_TO", seekPos);
              }
          }

          startService(intent);
          // Dropping titleView makes setStatusText look the view up again.
          titleView = null;
          if(!audioBound) {
              audioBindRequested = true;
              bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
          }
      }
  }

  /**
   * Gives "podcast_event": the type name in lower case plus "_event".
   */
  private static String getAnalyticsEventName() {
      String eventName = "Podcast".toLowerCase();
      return eventName + "_event";
  }

  /**
   * First step of the ringtone chain when settings cannot be written: records the pending kind and
   * track, then asks for confirmation. OK opens the system write-settings screen for this package,
   * and its return reaches onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or dismissing the
   * dialog resets the pending pair to -1.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:com.mivorio.dev453956.app961101");
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
            }
        }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    };
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            onClickListener,
            onCancelListener);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing the
   * dialog goes to the cancel listener.
   */
  private void showConfirmDialog(
          String message,
          DialogInterface.OnClickListener onClickListener,
          DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    dialogBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * Second step of the ringtone chain. Without WRITE_EXTERNAL_STORAGE it asks the system, after a
   * rationale dialog when the platform suggests one, and uses the ringtone kind as request code so
   * onRequestPermissionsResult finishes the job. With the permission already granted it sets the
   * sound at once and clears the pending pair.
   */
  private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                // The request code is read from the field when OK is pressed, not captured when
                // the dialog was built.
                ActivityCompat.requestPermissions(Podcast37002.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Podcast37002.this.pendingPermissionType);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                onClickListener,
                onCancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ringtoneType);
      }
    } else {
      // Permission has already been granted
      switch (ringtoneType) {
        // Any other kind matches no case and sets nothing, but still clears the pending pair
        // below.
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Stores the text for onSaveInstanceState and shows it in the title view, which is looked up on
   * first use. playTrack and onStop drop the kept view, so the next call finds it again.
   */
  private void setStatusText(String text) {
    statusText = text;
    if(titleView == null) {
        titleView = findViewById(R.id.track_title);
    }
    if(titleView != null) {
        titleView.setText(text);
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise progressActive
   * remembers the request for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    boolean pending = true;
    if(refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        pending = false;
    }
    progressActive = pending;
  }

  /**
   * Collapses the progress view if the item exists and clears any remembered request.
   */
  private void hideRefreshProgress() {
    if(refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * Each call cancels the previous task and makes a new one, kept for cancellation in onStop.
   */
  private void startCacheRefresh() {
    if(cacheRefreshTask != null) {
        cacheRefreshTask.cancel(true);
    }
    cacheRefreshTask = new CacheRefreshTask();
    if(cacheRefreshTask != null) {
        cacheRefreshTask.execute(new Void[0]);
    }
  }

  // Carries the audio service's current track and state over to a newly loaded playlist
  private void syncWithAudioService(Playlist newPlaylist) {
    // Callers assign newPlaylist to the playlist field first, so isSameObject(playlist) is true
    // when the service already holds this very instance; then only the playback state is copied.
    // If the service holds another instance that does not match newPlaylist, the method returns
    // without touching the service.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isSameObject((Object) playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is kept only if its item is the service's current item.
          // Otherwise the current item is searched in newPlaylist, first by item and then by URI.
          // Example: the service's index is -1, and its current item sits at 5 in newPlaylist, so
          // 5 becomes current. An index that is not valid in newPlaylist leaves its current index
          // unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service has a playlist, including when it
        // already holds this instance.
        newPlaylist.state = audioService.getPlaybackState();
      }
      // Also reached when the service has no playlist at all, which then simply receives
      // newPlaylist.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Final step of the ringtone chain: checks storage, track and type, then hands the item, folder
   * and type to SetRingtoneService. Each refusal is a toast: no mounted external storage, a live
   * stream, or a ringtone on a device without telephony. A null TelephonyManager counts as having
   * telephony, and notification or alarm sounds need none.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    boolean externalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
    if (!externalStorageAvailable) {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage,
                      getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG)
              .show();
      return;
    }
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.source.isLiveStream()) {
          Toast.makeText(
                  this,
                  getString(R.string.unable_to_set_live_stream,
                          getRingtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG)
                  .show();
          return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony =
                (telephonyManager == null) ||
                        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        if (!hasTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG)
                  .show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the manager to expand the playlist from the track resource arrays. The manager's current
   * playlist is first set to one built from name, source, modes and episode activity only. The
   * arrays travel as resource ids, together with the file to save into. The result reaches
   * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, which hides the progress shown here.
   */
  private void expandPlaylist() {
    final String actionPrefix = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.action.";
    Intent intent = new Intent(actionPrefix + "EXPAND", null,
            getApplicationContext(), Podcast37002_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.name = "Podcast37002/podcast_playlist_961101_453956_37002";
    expander.source = PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = "com.mivorio.dev453956.app961101.Podcast37002_Episode";
    Playlist toExpand = expander.build();
    Podcast37002_PlaylistManager.setCurrentPlaylist(toExpand);
    intent.putExtra(
            "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast37002_track_files);
    intent.putExtra(
            "com.mivorio.dev453956.app961101.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast37002_track_titles);
    intent.putExtra(
            "com.mivorio.dev453956.app961101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast37002_track_descriptions);
    intent.putExtra(
            "com.mivorio.dev453956.app961101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast37002_track_types);
    intent.putExtra(
            "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME",
            "Podcast37002_playlist.json");
    intent.putExtra(
            "com.mivorio.dev453956.app961101.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Applies the mode to the service and the playlist and stores its name for getRepeatMode. One
   * Toast is kept and only its text replaced, so quick taps update a single toast instead of
   * queueing several. Null or empty text shows none; the options-menu entries pass null.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastText) {
    if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if(playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev453956.app961101.SoundBoardActivity", MODE_PRIVATE);
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if((toastText != null) && (toastText.length() > 0)) {
      if(toast == null) {
        toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
      }
      if(toast != null) {
        toast.setText((CharSequence)toastText);
        toast.show();
      }
    }
  }

  /**
   * The intent names only the file; the playlist itself goes through the manager's static current
   * playlist, so it is set before startService.
   */
  private void savePlaylist() {
    final String actionPrefix = "com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.action.";
    Intent intent = new Intent(actionPrefix + "SAVE", null, this, Podcast37002_PlaylistManager.class);
    intent.putExtra(
            "com.mivorio.dev453956.app961101.PlaylistManager.extra.FILENAME",
            "Podcast37002_playlist.json");
    Podcast37002_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps the playlist and cache index in.
   * cacheService may still be null at creation; the cache connection hands it over later. The list
   * then scrolls to the row savePosition stored.
   */
  private void refreshList() {
    if(recyclerView == null) {
        return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new EpisodeAdapter(
              this, this, this,
              playlist, cacheService,
              R.layout.podcast_list_row_podcast37002));
    } else {
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
              .getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setCacheIndex(cacheService);
        }
      }
    }

    // Restore the scroll position
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if(preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    // Start a pending playback if the service is not already playing this playlist
    if (playlist != null && audioService != null) {
      // A pending track starts only if the service is stopped, or paused on another playlist.
      // Example: paused on this playlist, or playing anything, starts nothing; paused on another
      // playlist starts the track. autoPlayTrack is cleared either way.
      if (autoPlayTrack >= 0) {
        boolean currentPlaylistPlaying =
                playlist.matches(audioService.getPlaylist());
        boolean startNewPlay = audioService.isStopped();
        if (!startNewPlay && audioService.isPaused()) {
          startNewPlay = !currentPlaylistPlaying;
        }
        if (startNewPlay) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (startPlaybackPending) {
        boolean currentPlaylistPlaying =
                playlist.matches(audioService.getPlaylist());
        boolean startNewPlay = audioService.isStopped();
        if (!startNewPlay && audioService.isPaused()) {
          startNewPlay = !currentPlaylistPlaying;
        }
        if (startNewPlay) {
          playTrack(0);
        }
      }
      startPlaybackPending = false;
    }
  }

  /**
   * Opens the episode screen for the tapped row. The playlist goes through the manager's static
   * current playlist and the index through TRACK_INDEX. CLEAR_TOP clears any activities above an
   * existing episode screen. The launch is handed to AdLoader.showInterstitial wrapped in an
   * IntentLauncher.
   */
  @Override
  public void onEpisodeClick(int index) {
    if (index >= 0) {
      Intent intent = new Intent(this, Podcast37002_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      final String PARAMETER = "TRACK_INDEX";
      intent.putExtra(PARAMETER, index);
      Podcast37002_PlaylistManager.setCurrentPlaylist(playlist);

      IntentLauncher launcher = new IntentLauncher(this, intent);
      AdLoader.showInterstitial(this, launcher);
    }
  }

  /**
   * Builds the per-track menu: each entry's group id picks its action in onContextItemSelected,
   * and its item id carries the track index. Remote tracks not yet cached get download, cancel and
   * stream entries by cache state. Local or cached tracks get play, pause and stop by the
   * playlist's playback state. Both get rewind when there is a position to go back from.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {

    if((playlist == null) || !playlist.isValidIndex(itemIndex)) {
        return;
    }

    AudioItem item = playlist.getItem(itemIndex);
    if(item != null) {
        menu.setHeaderTitle(item.title);
    }
    else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if(cacheService != null) {
      CacheState cacheState;

      // A remote track that is already cached takes the second branch, like a local file, where it
      // can also be deleted.
      if((item != null) && item.isRemote() && !item.isLocalFile() &&
          !cacheService.isCached(item.uri)) {
          if(downloadEnabled) {
              cacheState = cacheService.getStatus(item.uri);
              // Download is offered unless a download is queued, running or finished, or the track
              // is playing; download and play is also held back while streaming. Example: state
              // NONE gives both entries, STREAMING gives plain download only.
              boolean canDownload =
                      (cacheService != null) &&
                              (cacheState != CacheState.QUEUED) &&
                              (cacheState != CacheState.DOWNLOADING) &&
                              (cacheState != CacheState.DOWNLOADED) &&
                              (cacheState != CacheState.PLAYING);
              if(canDownload) {
                  if(cacheService.getStatus(item.uri) != CacheState.STREAMING) {
                      menu.add(Menu.FIRST + 10, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                  }
                  menu.add(Menu.FIRST + 11, itemIndex, 0, R.string.audio_context_menu_download);
              }
          }

          // can cancel download
          boolean canCancelDownload = false;
          if(cacheService != null) {
              cacheState = cacheService.getStatus(item.uri);
              canCancelDownload = (cacheState == CacheState.DOWNLOADING);
          }
          if(canCancelDownload) {
              menu.add(Menu.FIRST + 12, itemIndex, 0, R.string.audio_context_menu_cancel_download);
          }

          // can stream
          boolean canStream = false;
          // Streaming is offered unless the track is already streaming, downloading, downloaded or
          // playing.
          if(cacheService != null) {
              cacheState = cacheService.getStatus(item.uri);
              canStream = (cacheState != CacheState.STREAMING) &&
                          (cacheState != CacheState.DOWNLOADING) &&
                          (cacheState != CacheState.DOWNLOADED) &&
                          (cacheState != CacheState.PLAYING);
          }
          if(canStream) {
              menu.add(Menu.FIRST + 13, itemIndex, 0, R.string.audio_context_menu_stream);
          }

          // pause or stop if playing
          boolean itemIsQueued =
                  (audioService != null) &&
                          (playlist.matches(audioService.getPlaylist())) &&
                          (playlist.isCurrent(itemIndex));
          // Pause and stop apply only when this row is the current track of the service's
          // playlist.
          if(itemIsQueued && audioService.isPlaying()) {
              menu.add(Menu.FIRST + 15, itemIndex, 0, R.string.audio_context_menu_pause);
          }
          if(itemIsQueued && (audioService.isPlaying() || audioService.isPaused())) {
              menu.add(Menu.FIRST + 16, itemIndex, 0, R.string.audio_context_menu_stop);

              // Rewind needs a position above 0: the service's position for the current track, or
              // otherwise the progress the cache stored for the URI.
              boolean willSeekLastUserPosition;
              if(audioService != null) {
                  willSeekLastUserPosition = audioService.getPosition() > 0;
              }
              else {
                  willSeekLastUserPosition = false;
              }
              if(willSeekLastUserPosition) {
                  menu.add(Menu.FIRST + 17, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
          }
          else {
              boolean canRewind = cacheService.getProgress(item.uri) > 0;
              if(canRewind) {
                  menu.add(Menu.FIRST + 17, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
          }
      }
      else {
          boolean itemIsQueued =
                  (audioService != null) &&
                          (playlist.matches(audioService.getPlaylist())) &&
                          (playlist.isCurrent(itemIndex));
          // This branch reads the playlist's own state field rather than asking the service.
          PlaybackState playbackState = playlist.state;
          // Play is offered unless this row is current and Playing; pause for Playing or
          // Preparing; stop for any state but Stopped.
          if(!itemIsQueued || (playbackState != PlaybackState.Playing)) {
              menu.add(Menu.FIRST + 14, itemIndex, 0, R.string.audio_context_menu_play);
          }
          if(itemIsQueued) {
              if((playbackState == PlaybackState.Playing) ||
                 (playbackState == PlaybackState.Preparing)) {
                  menu.add(Menu.FIRST + 15, itemIndex, 0, R.string.audio_context_menu_pause);
              }
              if(playbackState != PlaybackState.Stopped) {
                  menu.add(Menu.FIRST + 16, itemIndex, 0, R.string.audio_context_menu_stop);
              }

              boolean willSeekLastUserPosition;
              if(audioService != null) {
                  willSeekLastUserPosition = audioService.getPosition() > 0;
              }
              else {
                  willSeekLastUserPosition = false;
              }
              if(willSeekLastUserPosition) {
                  menu.add(Menu.FIRST + 17, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
          }
          else {
              boolean canRewind = cacheService.getProgress(item.uri) > 0;
              if(canRewind) {
                  menu.add(Menu.FIRST + 17, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
          }
          if((item != null) && cacheService.isCached(item.uri)) {
              menu.add(Menu.FIRST + 18, itemIndex, 0, R.string.audio_context_menu_delete);
          }
      }
    }
    // Share is added for every valid row, in either branch and even without the cache service.
    if(shareEnabled)
      menu.add(Menu.FIRST + 3, itemIndex, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast37002_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
  }

  /**
   * Return from the write-settings screen. If the permission is now granted and a request is
   * pending, the chain continues with the storage permission; otherwise the pending pair is reset.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        final boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings) {
          if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
            int permissionType = pendingPermissionType;
            int trackIndex = pendingTrackIndex;
            requestStoragePermission(permissionType, trackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport buttons and indicators. Play, pause and stop go to the service whenever it is bound.
   * Previous and next go to the service only when it plays this playlist; otherwise they just move
   * the local playlist's current track and redraw.
   */
  @Override
  public void onClick(View v) {
    if(v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play resumes the playlist's current index, or 0 when there is no playlist.
        int track = 0;
        if(playlist != null) {
          track = playlist.getCurrentIndex();
        }
        intent.putExtra("com.mivorio.dev453956.app961101.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
        startService(intent);
        final String ANALYTICS_EVENT_NAME = getAnalyticsEventName();
        final String ANALYTICS_EVENT_ACTION = getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        final Class<?> context = audioService.getClass();
        startService(new Intent(audioService.getPauseAction(), null, this, context));
      }

    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }

    } else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        Class<?> context = audioService.getClass();
        startService(new Intent(audioService.getPrevAction(), null, this, context));
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each. Without a
      // playlist the mode counts as OFF, so the tap stores ONE_TRACK.
      RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(
                  RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(
                  RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(
                  RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
          break;
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      } else {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    }
  }

  /**
   * The item id is the track index set in onCreateTrackContextMenu. A recognised group that does
   * nothing still reaches the final return true; for example, FIRST+10 with no playlist returns
   * true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    Intent intent;
    // An item id of -1 goes to the superclass without looking at its group.
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case Menu.FIRST:
          if (ringtoneEnabled) {
            if(canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
            }
          }
          break;
        case Menu.FIRST + 1:
          if (notificationEnabled) {
            if(canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
            }
          }
          break;
        case Menu.FIRST + 2:
          if (alarmEnabled) {
            if(canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
            }
          }
          break;
        case Menu.FIRST + 3:
          // Shares the chosen track's formatted line as plain text, and returns true even when a
          // toast was shown instead.
          intent = null;
          if (shareEnabled) {
            String statusTextPrefix = "";
            String statusText = statusTextPrefix;
            AudioItem nowPlayingItem = null;
            String actionName = "android.intent.action.SEND";
            String mimeType = "text/plain";
            String extraTextName = "android.intent.extra.TEXT";

            if (playlist != null) {
              nowPlayingItem = playlist.getItem(trackIndex);
              if (nowPlayingItem != null) {
                statusText = formatNowPlaying(nowPlayingItem);
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppTitles.getTitle(this, appIndex));
                }
                intent = new Intent(actionName);
                intent.setType(mimeType);
                intent.putExtra(extraTextName, statusText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
            return true;
          }
          break;
        // Track info: stores the item and opens progress dialog 3, whose onPrepareDialog starts
        // the lookup.
        case Menu.FIRST + 5:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 != null) {
              item1.source.isLiveStream();
              pendingItem = item1;
              showDialog(3);
            }
          }
          break;
        // Download and play queues the download with a PendingIntent that plays this track. It
        // goes through the bound cache service when present, or else starts that service with a
        // DOWNLOAD intent carrying the same PendingIntent as AUTOPLAY_INTENT. Live and local
        // tracks reach the final return true without action.
        case (Menu.FIRST + 10):
          if ((playlist != null)) {
            AudioItem item1 = playlist.getItem(trackIndex);
            if ((item1 != null) && item1.isRemote() && !item1.source.isLiveStream()) {
              int actionCode = RequestCodes.next();
              final PendingIntent actionIntent = createPlayPendingIntent(
                      this, playlist, trackIndex, item1.title, actionCode);
              if (actionIntent != null) {
                if(cacheService != null) {
                    cacheService.enqueueDownload(item1.uri, false, true, actionIntent);
                }
                else {
                  String actionName = "com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD";
                  Context appContext = getApplicationContext();
                  Class<?> context = AudioCacheService.class;
                  Intent cacheServiceIntent =
                          new Intent(actionName, null, appContext, context);
                  cacheServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", item1.uri);
                  cacheServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", true);
                  cacheServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY_INTENT", actionIntent);
                  startService(cacheServiceIntent);
                }
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              final String ANALYTICS_EVENT_NAME = getAnalyticsEventName();
              final String ANALYTICS_EVENT_ACTION = getActivityTitleForAnalytics();
              return true;
            }
          }
          break;

        // Download only: the same two routes as above, without auto-play.
        case (Menu.FIRST + 11):
          if ((playlist != null)) {
            AudioItem item1 = playlist.getItem(trackIndex);
            if ((item1 != null) && item1.isRemote() && !item1.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.enqueueDownload(item1.uri, false);
              } else {
                String actionName = "com.mivorio.dev453956.app961101.AudioCache.action.DOWNLOAD";
                Context appContext = getApplicationContext();
                Class<?> context = AudioCacheService.class;
                Intent cacheServiceIntent =
                        new Intent(actionName, null, appContext, context);
                cacheServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", item1.uri);
                cacheServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.AUTOPLAY", false);
                startService(cacheServiceIntent);
              }
              return true;
            }
          }
          break;
        // Cancel needs the bound cache service; without it the selection does nothing but is still
        // reported as handled.
        case (Menu.FIRST + 12):
          if ((playlist != null) && (cacheService != null)) {
            AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 != null) {
              cacheService.cancelDownload(item1.uri);
              return true;
            }
          }
          break;
        // Stream and play share one path: playTrack for the index.
        case (Menu.FIRST + 13):
        case (Menu.FIRST + 14):
          playTrack(trackIndex);
          final String ANALYTICS_EVENT_NAME2 = getAnalyticsEventName();
          final String ANALYTICS_EVENT_ACTION2 = getActivityTitleForAnalytics();
          return true;

        // Pause and stop act only on the service's current track of this playlist, and set
        // playerType and the active flag again before sending the action.
        case (Menu.FIRST + 15):
          boolean itemIsQueued =
                  (audioService != null) &&
                          (playlist != null) &&
                          (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
          if(itemIsQueued) {
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Class<?> serviceToStart = audioService.getClass();
            intent = new Intent(audioService.getPauseAction(), null, this, serviceToStart);
            startService(intent);
            return true;
          }
          break;

        case (Menu.FIRST + 16):
          itemIsQueued =
                  (audioService != null) &&
                          (playlist != null) &&
                          (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
          if(itemIsQueued) {
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Class<?> serviceToStart = audioService.getClass();
            intent = new Intent(audioService.getStopAction(), null, this, serviceToStart);
            startService(intent);
            return true;
          }
          break;
        // Rewind: the service's current track is sought to 0 and its stored progress reset, while
        // any other track only has its stored progress reset, which needs the cache service. The
        // list is redrawn after either reset.
        case (Menu.FIRST + 17):
          if ((audioService != null) && (playlist != null)) {
            itemIsQueued =
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
            boolean hasCacheEntry = false;
            if(itemIsQueued) {
              audioService.playerType = 2;
              audioService.setPlaylistActive(true);
              audioService.seekTo(0);
              if(cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              hasCacheEntry = true;
            }
            else {
              if(cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                hasCacheEntry = true;
              }
            }
            if(hasCacheEntry) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
              return true;
            }
          }
          break;
        // Delete goes through the bound cache service, or else starts that service with a DELETE
        // intent for the URI.
        case (Menu.FIRST + 18):
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 != null) {
              if (cacheService != null) {
                cacheService.deleteCached(item1.uri);
                return true;
              }
              String actionName = "com.mivorio.dev453956.app961101.AudioCache.action.DELETE";
              Context appContext = getApplicationContext();
              Class<?> context = AudioCacheService.class;
              Intent cacheServiceIntent =
                      new Intent(actionName, null, appContext, context);
              cacheServiceIntent.putExtra("com.mivorio.dev453956.app961101.extra.FROM_URI", item1.uri);
              startService(cacheServiceIntent);
              return true;
            }
          }
          break;
        // Groups not listed here go to the superclass.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Restores the saved fields, then gets a playlist. When the manager is idle, an expandable
   * playlist is requested from it (a load, which falls back to expansion), and any other is built
   * at once from the resource arrays. When the manager is busy, its broadcast delivers the
   * playlist, so only the refresh flags and progress are set up here.
   */
  @Override
  public void onCreate(Bundle state) {
    boolean showingTrackErrorInfo = false;

    super.onCreate(state);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Podcast37002_activity_title);
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if(appIndex == -1) {
        appIndex = AppTitles.getTitleIndex(this);
    }

    if (state != null) {
      showingInfo = state.getBoolean("ShowingTrackInfo");
      lastBadHtml = state.getString("LastBad7Html");
      pendingItem = state.getParcelable("GettingTrackInfo");
      // A saved pending lookup makes the playlist load below pass a max age of 0.
      if (pendingItem != null) {
        showingTrackErrorInfo = true;
      }
      trackTitle = state.getString("TrackInfoTitle");
      trackAlbum = state.getString("TrackInfoAlbum");
      trackArtist = state.getString("TrackInfoArtist");
      trackYear = state.getString("TrackInfoYear");
      trackShoutcast = state.getString("TrackInfoShoutcast");
      trackDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
      statusText = state.getString("StatusText");
      if(statusText != null) {
          setStatusText(statusText);
      }

      progressActive = state.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = state.getBoolean("NeedRefreshAction");
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
      pendingPermissionType = state.getInt("PendingPermissionRequest", -1);
      pendingTrackIndex = state.getInt("PendingPermissionItem", -1);
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startPlaybackPending = false;

    if(!Podcast37002_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable =
                Playlist.isExpandable(
                        this,
                        R.array.Podcast37002_track_types,
                        R.array.Podcast37002_track_files);
        if(playlistExpandable) {
            refreshNeeded = true;
            loadPlaylist((showingInfo || showingTrackErrorInfo) ? 0 : 86400000);
        } else {
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.name = "Podcast37002/podcast_playlist_961101_453956_37002";
            PlaylistExpander expanderWithSources = expander.fromResources(this,
                                            R.array.Podcast37002_track_files,
                                            R.array.Podcast37002_track_titles,
                                            R.array.Podcast37002_track_descriptions,
                                            R.array.Podcast37002_track_types);
            expanderWithSources.source = PlaylistSource.MANUAL;
            expanderWithSources.shuffleMode = getShuffleMode();
            expanderWithSources.repeatMode = getRepeatMode();
            expanderWithSources.activityClassName = "com.mivorio.dev453956.app961101.Podcast37002_Episode";
            playlist = expanderWithSources.build();
            refreshList();
        }
    }
    else {
        // After recreation these flags came from the bundle; a fresh start derives them from the
        // resources.
        if(state == null) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast37002_track_types,
                            R.array.Podcast37002_track_files);
            refreshNeeded = playlistExpandable;
        }
        if(Podcast37002_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
        }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final int contentAdsLayoutID = R.id.contentAdLayout;
    AdLoader.loadBanner(this, (LinearLayout) findViewById(contentAdsLayoutID));

    // Rotation at creation; -1 remains if no display is returned.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Dialog 2 is the info dialog around the inflated audio_track_info view, which trackInfoView
   * keeps for fillTrackInfoViews and onSaveInstanceState. Dialog 3 is the indeterminate progress
   * shown during a lookup; cancelling it stops the lookup task, drops the pending item and removes
   * the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from((Context)this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingInfo = false;
              }
            })
            .setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog dialog = new ProgressDialog((Context)this);
        dialog.setMessage((CharSequence)getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Keeps the refresh item only when refreshNeeded and remembers it, so progress requested earlier
   * (progressActive) is shown now. The share item is removed when shareMenuVisible is false.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if(shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if(refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if(progressActive) {
          showRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      final int contentAdsLayoutID = R.id.contentAdLayout;
      AdLoader.loadBanner(this, (LinearLayout) findViewById(contentAdsLayoutID));
  }

  /**
   * Cancels any info lookup still running and drops the references to the pending item and the
   * audio service.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    switch(item.getItemId()) {
      // Opens the episode screen for the current track only when the service's playlist matches
      // this one and has a current index; otherwise a toast appears.
      case R.id.goto_current_track:
        boolean hasValidPosition = false;
        int trackIndex = -1;
        if(playlist != null && audioService != null) {
          hasValidPosition =
              playlist.matches(audioService.getPlaylist());
          trackIndex = playlist.getCurrentIndex();
        }
        if(hasValidPosition && (trackIndex != -1)) {
            intent = new Intent(this, Podcast37002_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final String PARAMETER = "TRACK_INDEX";
            intent.putExtra(PARAMETER, trackIndex);
            Podcast37002_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
        }
        else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      case R.id.preferences:
        handled = true;
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      // Refresh stores the scroll position first, so refreshList can restore it when the expanded
      // playlist arrives.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        final String ANALYTICS_EVENT_NAME = getAnalyticsEventName();
        final String ANALYTICS_EVENT_ACTION = getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        handled = true;
        if(audioService != null) {
          final Class<?> context = audioService.getClass();
          startService(new Intent(audioService.getStopAction(), null, this, context));
        }
        break;
      case R.id.shuffle_mode_on: {
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.shuffle_mode_off: {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        break;
      }
      // The repeat entries act only with a playlist and pass null text, so no toast appears;
      // without a playlist they fall through to the superclass.
      case R.id.repeat_mode_off:
        if(playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if(playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if(playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Share prefers the service's now-playing text, unless it is empty or the no_track text,
      // followed by the item URI. Without a service track it formats the playlist's current item.
      // An empty result falls back to the app title.
      case R.id.share: {
        handled = true;
        String statusTextPrefix = "";
        String statusText = statusTextPrefix;
        if ((audioService != null) && audioService.hasTrack()) {
          String mediaMetadataName = audioService.getNowPlayingText();
          if ((mediaMetadataName != null) && (mediaMetadataName.length() > 0) &&
                  !mediaMetadataName.equals(getString(R.string.no_track))) {
            statusText = getString(R.string.listening_to, mediaMetadataName);
          }
          AudioItem mediaItem = audioService.getCurrentItem();
          if (mediaItem != null) {
            if (statusText.length() > 0) {
              statusText += " ";
            }
            statusText += mediaItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          statusText = formatNowPlaying(playlist.getCurrentItem());
        }
        String actionName = "android.intent.action.SEND";
        String mimeType = "text/plain";
        String extraTextName = "android.intent.extra.TEXT";
        if (statusText.length() == 0) {
          statusText = getString(R.string.listening_to, AppTitles.getTitle(this, appIndex));
        }
        intent = new Intent(actionName);
        intent.setType(mimeType);
        intent.putExtra(extraTextName, statusText);
        startActivity(intent);
        break;
      }
    }
    // Items not handled here go to the superclass, and a false from it gives false.
    if(!handled) {
        if(super.onOptionsItemSelected(item)) {
            return true;
        }
    }
    return handled;
  }

  /**
   * The scroll position is stored on every pause.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingConfig = false;
  }

  /**
   * Dialog 2 shows the track-info fields; dialog 3 starts the lookup for the pending item, whose
   * result reaches the screen through TrackResolveListener, TrackInfoLoadedCallback,
   * ShowTrackInfoRunnable or TrackInfoFailedRunnable.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case 2:
        fillTrackInfoViews();
        break;
      case 3:
        final AudioItem infoItem = pendingItem;
        if (infoItem != null) {
          // A live stream is fetched only if its URI is not the last failed one. A null or empty
          // result records it (TrackResolveListener), so the next request shows empty info at
          // once.
          if(infoItem.source.isLiveStream()) {
              if(isNewBadHtml(infoItem.uri)) {
                  pendingItem = infoItem;
                  final FileMetadataTask.ResolveListener resolveListener = new TrackResolveListener(this, infoItem);
                  TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                      @Override
                      public void onTrackInfoLoaded(StreamInfo streamInfo) {
                          // A null or empty StreamInfo records the failure through onResolveError
                          // and posts a ShowTrackInfoRunnable for the item.
                          if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                              resolveListener.onResolveError(infoItem.uri, -1);
                              handler.post(new ShowTrackInfoRunnable(Podcast37002.this, infoItem));
                          }
                          else {
                              resolveListener.onResolved(streamInfo);
                          }
                      }
                  };
                  FileMetadataTask htmlLoader = new FileMetadataTask(streamListener);
                  trackInfoTask = htmlLoader;
                  htmlLoader.execute(new String[] { infoItem.uri });
                  break;
              }
              // A stream that failed last time skips the fetch and shows the item's own info with
              // empty stream data.
              showTrackInfo(infoItem, StreamInfo.empty());
              break;
          }
          pendingItem = infoItem;
          // The file's tags (artist, album, year) fill the dialog.
          TrackInfoCallback fileListener = new TrackInfoLoadedCallback(this, infoItem);
          if(infoItem.isAsset()) {
              AssetInfoLoader assetLoader = new AssetInfoLoader(fileListener);
              trackInfoTask = assetLoader;
              try {
                  // Asset paths are relative to the playlist folder when one is set. Example:
                  // folder "pod" and URI "ep1.mp3" open "pod/ep1.mp3"; a null or empty folder
                  // opens the URI as it stands.
                  String trackFilename = infoItem.uri;
                  String parentFolder = playlist.folder;
                  if(parentFolder != null && !"".equals(parentFolder)) {
                      trackFilename = parentFolder + "/" + trackFilename;
                  }
                  assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFilename) });
              }
              catch (IOException e) {
                  // An asset that cannot be opened ends the request and posts
                  // TrackInfoFailedRunnable.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                      handler.post(new TrackInfoFailedRunnable(this));
                  }
              }
              break;
          }
          // Any other track that is not a live stream is read by Bad7HtmlLoader from its URI.
          Bad7HtmlLoader remoteLoader = new Bad7HtmlLoader(fileListener);
          trackInfoTask = remoteLoader;
          remoteLoader.execute(new String[] { infoItem.uri });
        } else if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        break;
    }
  }

  /**
   * Copies the track-info fields into the info dialog's views (dialog 2), once they exist. Each
   * info section is hidden when its text is null or empty. The description scroll offset is
   * restored in a posted runnable, after layout.
   */
  void fillTrackInfoViews() {
    if(showingInfo && (trackInfoView != null)) {
      TextView textView = trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        String text;
        // An empty or null title shows the track_has_no_title text instead.
        if ((trackTitle != null) && (trackTitle.length() > 0)) {
            text = trackTitle;
        }
        else {
            text = getString(R.string.track_has_no_title);
        }

        textView.setText((CharSequence) text);
      }
      View artistHeading = null;
      View artistLine = null;
      TextView artistTextView = null;
      artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      artistLine = trackInfoView.findViewById(R.id.artist_line);
      artistTextView = trackInfoView.findViewById(R.id.artist_text);
      String artistText = trackArtist;
      if ((artistText != null) && (artistText.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if(artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistTextView != null) {
          artistTextView.setText(artistText);
          artistTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistTextView != null) {
          artistTextView.setVisibility(View.GONE);
        }
      }

      View albumHeading = null;
      View albumLine = null;
      TextView albumTextView = null;
      albumHeading = trackInfoView.findViewById(R.id.album_heading);
      albumLine = trackInfoView.findViewById(R.id.album_line);
      albumTextView = trackInfoView.findViewById(R.id.album_text);
      String albumText = trackAlbum;
      if ((albumText != null) && (albumText.length() > 0)) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumTextView != null) {
          albumTextView.setText(albumText);
          albumTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumTextView != null) {
          albumTextView.setVisibility(View.GONE);
        }
      }

      View yearHeading = null;
      View yearLine = null;
      TextView yearTextView = null;
      yearHeading = trackInfoView.findViewById(R.id.year_heading);
      yearLine = trackInfoView.findViewById(R.id.year_line);
      yearTextView = trackInfoView.findViewById(R.id.year_text);
      String yearText = trackYear;
      if ((yearText != null) && (yearText.length() > 0)) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearTextView != null) {
          yearTextView.setText(yearText);
          yearTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearTextView != null) {
          yearTextView.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = null;
      View shoutcastLine = null;
      TextView shoutcastTextView = null;
      shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
      String shoutcastText = trackShoutcast;
      if ((shoutcastText != null) && (shoutcastText.length() > 0)) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if(shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setText(shoutcastText);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = null;
      View descriptionLine = null;
      TextView descriptionTextView = null;
      descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      descriptionLine = trackInfoView.findViewById(R.id.description_line);
      descriptionTextView = trackInfoView.findViewById(R.id.description_text);
      String descriptionText = trackDescription;
      if ((descriptionText != null) && (descriptionText.length() > 0)) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setText(descriptionText);
          descriptionTextView.setVisibility(View.VISIBLE);

          final ScrollView scroll =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null) {
            scroll.post(new Runnable() {
              @Override
              public void run() {
                scroll.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
        return;
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Go to current track is visible under the same test that onOptionsItemSelected applies before
   * opening it.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean hasPlaylist = false;
    boolean hasValidPosition = false;
    int trackIndex = -1;
    MenuItem gotoCurrentHighlightedItem = menu.findItem(R.id.goto_current_track);
    if(gotoCurrentHighlightedItem != null) {
        if(playlist != null && audioService != null) {
            hasPlaylist = playlist.matches(audioService.getPlaylist());
            trackIndex = playlist.getCurrentIndex();
        }
        hasValidPosition = hasPlaylist && (trackIndex != -1);
        gotoCurrentHighlightedItem.setVisible(hasValidPosition);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the ringtone kind: a grant sets that kind for the pending track, and a
   * denial does nothing. The pending pair is reset for every code, including codes passed to the
   * superclass, and only after setAsRingtone has read the track index.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int trackIndex = pendingTrackIndex;
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int trackIndex = pendingTrackIndex;
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int trackIndex = pendingTrackIndex;
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only for expandable playlists: after EXPANDED the playlist is expanded again, and after SAVED
   * it is reloaded with a 24-hour max age. Any other status leaves it alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Podcast37002_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(86400000L);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration change in progress; the next onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return (Object)super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The info scroll offset is read from the live view only
   * while the dialog shows; otherwise the key is not written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingInfo);
    if (showingInfo && (trackInfoView != null)) {
        View v = trackInfoView.findViewById(R.id.scrollview);
        if(v != null) {
            trackInfoScrollY = v.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingPermissionRequest", pendingPermissionType);
    outState.putInt("PendingPermissionItem", pendingTrackIndex);
  }

  /**
   * Binds the audio service, and starts and binds the cache service, each at most once per start,
   * then registers whichever of the four receivers is null. The cache service is also started, so
   * it keeps running after onStop unbinds it.
   */
  @Override
  protected void onStart() {
    super.onStart();
    seekBar = findViewById(R.id.seekbar);
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    Intent intent;
    if(!audioBound && !audioBindRequested) {
        audioBindRequested = true;
        String action = "com.mivorio.dev453956.app961101.audio.action.START";
        Context packageContext = this;
        Class<?> classContext = AudioService.class;
        intent = new Intent(action, null, packageContext, classContext);
        intent.putExtra("com.mivorio.dev453956.app961101.extra.PLAYER_TYPE", 2);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if(!cacheBound && !cacheBindRequested) {
        cacheBindRequested = true;
        String actionName = "com.mivorio.dev453956.app961101.AudioCache.action.START";
        Context appContext = getApplicationContext();
        Class<?> classContext = AudioCacheService.class;
        intent = new Intent(actionName, null, appContext, classContext);
        startService(intent);
        bindService(intent, cacheConnection,
            Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if(cacheBound && (cacheService != null)) {
        // Already bound: the cache files are set again, as on connection.
        cacheService.preloadFile("audio_cache.dat");
        cacheService.setActiveFile("Podcast37002_cache.dat");
    }
    if(cacheReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.AudioCache.broadcast.DOWNLOADED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.STATUS_CHANGE");
        intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.DELETED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.LOADED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.AudioCache.broadcast.ERROR");
        intentFilter.addCategory("android.intent.category.DEFAULT");

        cacheReceiver = new AudioCacheServiceReceiver();
        if(cacheReceiver != null) {
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
    }
    if(audioReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.broadcast.ERROR");
        intentFilter.addCategory("android.intent.category.DEFAULT");

        audioReceiver = new AudioServiceReceiver();
        if(audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
    }
    if(ringtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.mivorio.dev453956.app961101.SetRingtoneService.ERROR");
        intentFilter.addCategory("android.intent.category.DEFAULT");

        ringtoneReceiver = new SetRingtoneReceiver();
        if(ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
    }
    if(playlistReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.mivorio.dev453956.app961101.Podcast37002.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory("android.intent.category.DEFAULT");

        playlistReceiver = new PlaylistManagerReceiver();
        if(playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }
  }

  /**
   * Undoes onStart. An expandable playlist is saved unless the manager is saving or expanding; the
   * cache pass is cancelled and audio is unbound. The adapter's cache index is detached and the
   * cache asked to save while cacheService is still set, then the cache is unbound and every
   * receiver unregistered. Dropping titleView and seekBar makes the next start look them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if(playlistExpandable && !Podcast37002_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
    }
    if(cacheRefreshTask != null) {
        cacheRefreshTask.cancel(true);
        cacheRefreshTask = null;
    }
    if(audioBound || audioBindRequested) {
        unbindService(audioConnection);
        audioBound = false;
        audioBindRequested = false;
    }
    EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
    if(adapter != null) {
      adapter.setCacheIndex((CacheIndex) null);
    }
    AudioCacheService.requestSave(this, cacheService);
    if(cacheBound || cacheBindRequested) {
        unbindService(cacheConnection);
        cacheBound = false;
        cacheBindRequested = false;
        cacheService = null;
    }
    if(cacheReceiver != null) {
        broadcastManager.unregisterReceiver(cacheReceiver);
        cacheReceiver = null;
    }
    if(audioReceiver != null) {
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if(ringtoneReceiver != null) {
        broadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if(playlistReceiver != null) {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }


  /**
   * An rgb of -1 leaves the stored color as it was.
   */
  @Override
  protected void onToolbarSwatchReady(int rgb, int titleRGB) {
    if(rgb != -1) {
        toolbarColor = rgb;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Layout used for the activity's content.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

}
