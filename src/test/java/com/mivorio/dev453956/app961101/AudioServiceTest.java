/*
 * Drives AudioService with action intents and reads the state and track broadcasts it sends
 * through LocalBroadcastManager. ShadowMediaPlayer is given each address's length, so advancing
 * the main looper's clock plays the tracks and no network is used. setUp binds the service with
 * player type 2, registers AudioCacheService's binder for bindService, and builds a two-track
 * playlist. lastState and lastTrack read the latest values from the broadcast record.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev453956.app961101.";
    /**
     * Loopback addresses known only to ShadowMediaPlayer through setUp; nothing fetches them.
     */
    private static final String EP1 = "http://127.0.0.1/ep1.mp3";
    private static final String EP2 = "http://127.0.0.1/ep2.mp3";
    /**
     * Length of each track in milliseconds; playToTheEnd advances the clock by this plus 500 ms.
     */
    private static final int LENGTH = 10000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and the preparation delay: 10,000 ms long, prepared with no
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // Intents carrying the default category match only when the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Binding to AudioCacheService from this context returns the binder of a cache service set
        // up here.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
                Robolectric.setupService(AudioCacheService.class).onBind(new Intent()));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder's serviceReference gives the service instance used from here on.
        final ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 2));
        service = (AudioService) binder.serviceReference.get();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Podcast36996/podcast_playlist_test";
        // Parallel arrays, one entry per track: address, title, an empty string and "remote".
        playlist = expander.addTracks(new String[] {EP1, EP2}, new String[] {"One", "Two"}, new String[] {"", ""},
                new String[] {"remote", "remote"}).build();
    }

    /**
     * A negative trackIndex sends the action with no track or player extras; the looper is idled
     * so the service's broadcasts arrive before the caller checks them.
     */
    private void send(String action, int trackIndex) {
        final Intent intent = new Intent(P + "audio.action." + action);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    private int lastTrack() {
        // -2 means no TRACK_CHANGED since the record was last cleared, while -1 means one arrived
        // without an index.
        int track = -2;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("TRACK_CHANGED")) {
                track = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            }
        }
        return track;
    }

    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 500));
    }

    @Test
    public void playPauseResumeNextAndStop() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        assertEquals(0, lastTrack());
        assertEquals(EP1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("One", service.getNowPlayingText());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // While playing, the foreground notification must be ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Two seconds of playback, so the paused position is at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        final int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 2000);
        // With the record cleared, lastTrack returning -2 shows that resuming sends no
        // TRACK_CHANGED.
        broadcasts.clear();
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        assertEquals(-2, lastTrack());
        // Resuming keeps the paused position, within 1000 ms.
        assertTrue("resumes where it paused", service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 1000);

        send("NEXT", -1);
        assertEquals(1, lastTrack());
        assertEquals("Playing", lastState());
        assertEquals(1, playlist.getCurrentIndex());

        send("STOP", -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTheLastTrackStopsOrRepeatsByRepeatMode() {
        service.setPlaylist(playlist);
        // Track 1 is the last one, so its end must stop playback under the default repeat mode.
        send("PLAY", 1);
        playToTheEnd();
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        playToTheEnd();
        // With ALL_TRACKS, the end of the last track wraps around to index 0 and keeps playing.
        assertEquals(0, lastTrack());
        assertEquals("Playing", lastState());
        assertEquals(EP1, service.getCurrentItem().uri);
    }

    @Test
    public void playWithoutItsPlaylistLoadsItAndThenPlays() throws Exception {
        // Load intent addressed to AudioService under action test.LOAD, sent as a pending intent
        // with the play request.
        final Intent load = new Intent("test.LOAD").setClass(context, AudioService.class);
        final Intent play = new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips any other started services until the test.LOAD intent is found.
        do {
            started = shadowOf(context).getNextStartedService();
        } while (started != null && !"test.LOAD".equals(started.getAction()));
        assertNotNull("the playlist's load intent is sent", started);

        // Reporting the playlist as loaded must carry out the pending request for index 1, which
        // is EP2.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing", lastState());
        assertEquals(EP2, service.getCurrentItem().uri);
    }

    @Test
    public void playOnAnAddressThePlayerCannotOpenSendsError() {
        final String bad = "http://127.0.0.1/gone.mp3";
        // The player throws this IOException when asked to open the bad address.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("cannot open"));
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Podcast36996/podcast_playlist_bad";
        service.setPlaylist(expander.addTracks(new String[] {bad}, new String[] {"Gone"}, new String[] {""},
                new String[] {"remote"}).build());
        send("PLAY", 0);

        String message = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("broadcast.ERROR")) {
                message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
        }
        assertNotNull(message);
        // The error message must name the track's title.
        assertTrue(message, message.contains("Gone"));
        assertEquals("Stopped", lastState());
    }
}
