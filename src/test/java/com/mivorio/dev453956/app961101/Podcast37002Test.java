/*
 * Robolectric tests for Podcast37002 that rely on PodcastRig's shared helpers: rows are read with
 * row and rowTexts, row-menu items are chosen with rig.pick, and playback runs past a track's end
 * with rig.playToTheEnd. Each test opens the list from the launcher, acts through buttons and
 * menus, pumps or waits, and then checks the screens and the rig's player and cache. This screen
 * reads the framework PreferenceManager, and the play mode is written as
 * PlayerMode.DOWNLOAD.name(). tearDown clears Podcast37002_PlaylistManager's static current
 * playlist before closing the rig.
 */
package com.mivorio.dev453956.app961101;

import static com.mivorio.dev453956.app961101.PodcastRig.row;
import static com.mivorio.dev453956.app961101.PodcastRig.rowTexts;
import static com.mivorio.dev453956.app961101.PodcastRig.sharedText;
import static com.mivorio.dev453956.app961101.PodcastRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast37002's list and episode screens with their feed served on 127.0.0.1 (PodcastRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37002Test {
    /**
     * Built anew for every test in setUp and closed in tearDown.
     */
    private PodcastRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PodcastRig("Podcast37002");
    }

    @After
    public void tearDown() {
        Podcast37002_PlaylistManager.setCurrentPlaylist(null);
        rig.close();
    }

    /** Taps the podcast in the launcher and opens the screen it starts, as the system would. */
    private Podcast37002 openList() {
        final MainActivity launcher = rig.start(MainActivity.class, null);
        final ListView titles = (ListView) launcher.findViewById(R.id.list);
        // The launcher row is located by this activity's class name, so its position in the array
        // does not matter.
        final int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast37002.class.getName());
        titles.performItemClick(titles.getChildAt(position), position, position);
        // The list is started from the intent the launcher recorded.
        return rig.start(Podcast37002.class, shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        final Podcast37002 list = openList();
        assertEquals(List.of("Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));

        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));
    }

    @Test
    public void tappingAnEpisodeShowsItAndBackReturnsToTheList() throws Exception {
        final Podcast37002 list = openList();
        final Podcast37002_Episode episode = rig.openEpisode(list, 1, Podcast37002_Episode.class);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // The date appears as an absolute date, "Jan 1, 2024".
        assertEquals("Jan 1, 2024", text(episode, R.id.date_text));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void playResumesFromTheSavedPositionThoughTheFeedGivesNoDuration() throws Exception {
        final Podcast37002 list = openList();
        rig.cache.setProgress(rig.uri(1), 3000);
        rig.openEpisode(list, 1, Podcast37002_Episode.class).findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.getPosition() >= 3000);
    }

    @Test
    public void playStreamsTheEpisodeWithItsTimeAndPausePausesIt() throws Exception {
        final Podcast37002_Episode episode = rig.openEpisode(openList(), 1, Podcast37002_Episode.class);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.isPlaying() && rig.audio.isStreaming());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // Idling 3000 ms advances playback three seconds, shown as "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowContextMenuStreamsPausesRewindsAndStopsThatRow() throws Exception {
        final Podcast37002 list = openList();
        // Unlike pickIfOffered, rig.pick returns nothing. The row's status is then read from that
        // row's own view.
        rig.pick(list, 1, "Stream");
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", text(row(list, 1), R.id.episode_status));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        rig.pick(list, 1, "Pause");
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(row(list, 1), R.id.episode_status));
        rig.pick(list, 1, "Rewind");
        assertEquals(0, rig.audio.getPosition());
        rig.pick(list, 1, "Stop");
        assertTrue(rig.audio.isStopped());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysIt() throws Exception {
        // commit writes synchronously, and name() stores the enum constant's name as the
        // preference value.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", PlayerMode.DOWNLOAD.name()).commit();
        final Podcast37002_Episode episode = rig.openEpisode(openList(), 0, Podcast37002_Episode.class);
        episode.findViewById(R.id.play).performClick();
        rig.waitFor(() -> rig.audio.isPlaying());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        assertTrue(rig.cache.isCached(rig.uri(2)));
        // A player that is playing but not streaming is playing the cached file.
        assertFalse(rig.audio.isStreaming());
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowContextMenuDownloadsCancelsAndDeletesAndTheRowShowsIt() throws Exception {
        final Podcast37002 list = openList();
        rig.pick(list, 0, "Download");
        rig.waitFor(() -> rig.cache.isCached(rig.uri(2)));
        assertEquals("Downloaded", text(row(list, 0), R.id.episode_status));
        rig.pick(list, 0, "Delete download");
        // The removal is checked at once rather than waited for.
        assertFalse(rig.cache.isCached(rig.uri(2)));

        rig.slow = true;
        rig.pick(list, 1, "Download");
        rig.waitFor(() -> "Downloading".equals(text(row(list, 1), R.id.episode_status)));
        rig.pick(list, 1, "Cancel download");
        rig.waitFor(() -> "Download cancelled".equals(text(row(list, 1), R.id.episode_status)));
        assertFalse(rig.cache.isCached(rig.uri(1)));
    }

    @Test
    public void episodeMenuDownloadsCancelsAndDeletesAndTheScreenShowsIt() throws Exception {
        final Podcast37002_Episode episode = rig.openEpisode(openList(), 0, Podcast37002_Episode.class);
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.waitFor(() -> rig.cache.isCached(rig.uri(2)));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.delete);
        rig.pump();
        assertFalse(rig.cache.isCached(rig.uri(2)));
        assertEquals("Deleted", text(episode, R.id.status_text));

        rig.slow = true;
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        // startsWith accepts any text after "Downloading" in the status.
        rig.waitFor(() -> text(episode, R.id.status_text).startsWith("Downloading"));
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.waitFor(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        // Cancelling the second download of uri(2) must leave it uncached, as the earlier delete
        // did.
        assertFalse(rig.cache.isCached(rig.uri(2)));
    }

    @Test
    public void shareSendsTheEpisodesTitleAndAddress() throws Exception {
        final Podcast37002 list = openList();
        rig.pick(list, 1, "Share");
        assertEquals("Listening to Episode 1 (Podcast37002, Jan 1, 2024) " + rig.uri(1), sharedText(list));

        final Podcast37002_Episode episode = rig.openEpisode(list, 0, Podcast37002_Episode.class);
        PodcastRig.clickOptionsMenuItem(episode, R.id.share);
        // Episode 2's date is Jan 8, 2024, and its address is uri(2).
        assertEquals("Listening to Episode 2 (Podcast37002, Jan 8, 2024) " + rig.uri(2), sharedText(episode));
    }

    @Test
    public void repeatModesReachTheServiceGoToCurrentOpensItAndStopStopsIt() throws Exception {
        final Podcast37002 list = openList();
        // Row 0 is Episode 2, at track index 0; the repeat mode is then changed while it plays.
        rig.pick(list, 0, "Stream");
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_single);
        rig.playToTheEnd();
        assertTrue(rig.audio.isPlaying());
        // With single repeat, playback stays on track index 0.
        assertEquals(0, rig.audio.trackIndex);
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        rig.playToTheEnd();
        assertTrue(rig.audio.isPlaying());
        // With repeat all, playback moves on to track index 1.
        assertEquals(1, rig.audio.trackIndex);
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_off);
        rig.playToTheEnd();
        // With repeat off, playback stops after Episode 1, the last track.
        assertTrue(rig.audio.isStopped());

        rig.pick(list, 1, "Stream");
        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37002_Episode.class.getName(), started.getComponent().getClassName());
        // Episode 1, the playing row, is at track index 1. The default of -1 makes a missing extra
        // fail the check.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        assertTrue(rig.audio.isStopped());

        // Repeat all holds for the list refreshed and then opened again from the launcher.
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        // Repeat all is chosen, the list is refreshed, and a fresh list is opened from the
        // launcher. Streaming row 1 to its end must then wrap to uri(2), showing that the mode
        // held.
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        rig.pick(openList(), 1, "Stream");
        rig.playToTheEnd();
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
    }
}
