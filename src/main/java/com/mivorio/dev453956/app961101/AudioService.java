package com.mivorio.dev453956.app961101;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The podcast screens bind to it (action
 * START), hand it their playlist and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT; it tells them
 * what it does by local broadcasts and keeps a notification up while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent as the STATE extra and read back with valueOf. */
    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    private static final String ACTION_PLAY = "com.mivorio.dev453956.app961101.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev453956.app961101.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev453956.app961101.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev453956.app961101.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev453956.app961101.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev453956.app961101.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev453956.app961101.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev453956.app961101.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app961101.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev453956.app961101.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev453956.app961101.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev453956.app961101.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev453956.app961101.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev453956.app961101.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev453956.app961101.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.mivorio.dev453956.app961101.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app961101.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev453956.app961101.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev453956.app961101.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev453956.app961101.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev453956.app961101.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app961101.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 4;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the managers' static calls. Read and written on the main thread. */
    private static AudioService instance;

    /** Kind of screen that drives the player; the podcast screens use 2. */
    public int playerType = 2;
    /** Index in the playlist of the track played, -1 = none. */
    public int trackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int pendingSeek;
    /** A PLAY that waits for its playlist, and the title it came with */
    private Intent pendingPlay;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /** The download cache, bound while the service lives: a downloaded episode plays from its file. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Hands a playlist a manager has loaded to the running service (called on the manager's worker thread). */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Tells the running service that a manager has replaced this list with its expansion. Its
     * indices no longer hold, so a copy the service holds but does not play is dropped; the next
     * PLAY for the list loads it again, and a screen that shows it hands it over anew.
     */
    public static void onPlaylistExpanded(final Playlist replaced) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && replaced != null && replaced.matches(service.playlist) && service.isStopped()) {
                    service.playlist = null;
                    service.trackIndex = -1;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        setPendingPlay(null);
        notificationManager.cancel(NOTIFICATION_ID);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.setCurrentIndex(trackIndex);
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    playlist.previous();
                }
                if (playbackState == PlaybackState.Stopped) {
                    // A stopped service only moves its track, and tells the screens as a track change does.
                    trackIndex = playlist.getCurrentIndex();
                    sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, trackIndex));
                    setState(PlaybackState.Stopped);
                }
                else {
                    play(playlist.getCurrentIndex(), 0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY: plays TRACK_INDEX (without it, the service's track) from SEEK_TO, or resumes it when
     * it is paused. A PLAY for a list the service does not hold (PLAYLIST_ID, sent when a download
     * finishes) fires PLAYLIST_LOAD_INTENT and waits for the manager's onPlaylistLoaded.
     */
    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 2);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                setPendingPlay(intent);
                try {
                    loadIntent.send();
                    return;
                }
                catch (PendingIntent.CanceledException e) {
                    setPendingPlay(null);
                }
            }
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(trackIndex) ? trackIndex : Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        if (playbackState != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            trackIndex = index;
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
    }

    private void playlistLoaded(Playlist loaded) {
        if (pendingPlay != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            final Intent play = pendingPlay;
            setPendingPlay(null);
            setPlaylist(loaded);
            onPlay(play);
        }
        else if (playlist == null) {
            setPlaylist(loaded);
        }
    }

    /**
     * Remembers a PLAY that waits for its playlist. While one waits, the service listens to the
     * playlist manager named by PLAYLIST_MANAGER_PREFIX, so that a failed load ends the wait with
     * an ERROR.
     */
    private void setPendingPlay(Intent intent) {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlay = intent;
        pendingTitle = (intent != null) ? intent.getStringExtra(EXTRA_TITLE) : null;
        final String prefix = (intent != null) ? intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) : null;
        if (prefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    setPendingPlay(null);
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
    }

    private void play(int index, int seekTo) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        if (!item.isSameAs(currentItem)) {
            setCacheState(PlaybackState.Stopped);
        }
        currentItem = item;
        pendingSeek = seekTo;
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onPlaybackError();
        }
    }

    /** Where a track is played from: an asset of the playlist's folder, a file on the device, its download, or its address. */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            final AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally {
                fd.close();
            }
        }
        else if (item.isLocalFile()) {
            mediaPlayer.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        else if (cacheService != null && cacheService.isCached(item.uri)) {
            mediaPlayer.setDataSource(cacheService.getCachePath(item.uri));
        }
        else {
            streaming = true;
            mediaPlayer.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the same one again, the next one, or a stop after the last one when nothing repeats. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished episode plays again from its start.
        if (cacheService != null && currentItem.uri != null) {
            cacheService.setProgress(currentItem.uri, 0);
        }
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            stop();
        }
        else if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                && trackIndex == playlist.size() - 1) {
            stop();
        }
        else {
            playlist.setCurrentIndex(trackIndex);
            playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
            play(playlist.getCurrentIndex(), 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        return true;
    }

    private void onPlaybackError() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        final String name = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        broadcastError(getString(R.string.error_unable_to_play, name));
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState state) {
        setCacheState(state);
        playbackState = state;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            playlist.state = state;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendLocalBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            positionUpdater.run();
        }
        updateNotification();
    }

    /**
     * Keeps a change of the track's state in the download cache, where the screens read it:
     * STREAMING or PLAYING, PAUSED, STOPPED. A track that prepares keeps the state it had.
     */
    private void setCacheState(PlaybackState state) {
        if (cacheService == null || currentItem.uri == null || state == playbackState || state == PlaybackState.Preparing) {
            return;
        }
        if (state == PlaybackState.Playing) {
            cacheService.setStatus(currentItem.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        else {
            cacheService.setStatus(currentItem.uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
    }

    /** An ongoing notification while a track plays or prepares, a dismissible one while paused, none when stopped. */
    private void updateNotification() {
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        final boolean paused = playbackState == PlaybackState.Paused;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(paused ? R.string.audio_status_paused : R.string.audio_status_playing))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!paused);
        if (playlist != null && playlist.activityName != null) {
            // Opens the list screen of the playing podcast, "PodcastNNNNN".
            final Intent open = new Intent().setClassName(this, AudioService.class.getPackage().getName() + "." + playlist.activityName);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, flags));
        }
        final Notification notification = builder.build();
        if (paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void broadcastPosition() {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message) {
        sendLocalBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a screen's list; the track that plays keeps playing and is looked up in it. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        trackIndex = (playlist != null) ? playlist.indexOf(currentItem) : -1;
        if (trackIndex >= 0 && playbackState != PlaybackState.Stopped) {
            playlist.setCurrentIndex(trackIndex);
            playlist.state = playbackState;
        }
    }

    /** Makes the list's current track the service's track while nothing plays, so that a PLAY without an index starts there. */
    public void setPlaylistActive(boolean active) {
        if (active && playlist != null && playbackState == PlaybackState.Stopped) {
            trackIndex = playlist.getCurrentIndex();
        }
    }

    /** The track played, paused or last stopped; the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition();
        }
        else {
            pendingSeek = millis;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing or paused, so there is a track to name. */
    public boolean hasTrack() {
        return playbackState != PlaybackState.Stopped;
    }

    /** Whether the track comes from its address on a server. */
    public boolean isStreaming() {
        return playbackState != PlaybackState.Stopped && streaming;
    }

    /** Whether the track comes from a file on the device or the app's assets. */
    public boolean isPlayingLocal() {
        return playbackState != PlaybackState.Stopped && !streaming;
    }

    /** The title of the track, the title a waiting PLAY came with, or R.string.no_track. */
    public String getNowPlayingText() {
        if (hasTrack()) {
            return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        }
        return (pendingTitle != null) ? pendingTitle : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
