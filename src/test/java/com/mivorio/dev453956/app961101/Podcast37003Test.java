/*
 * Robolectric tests that drive the podcast list screen and its episode screen end to end, opening
 * the list through the launcher's list of screens, with the feed served by the rig's local HTTP
 * server and the rig's own audio and cache services. Each test gets a fresh PodcastRig. The
 * helpers turn a tap or a menu pick into the activity it starts and call rig.pump afterwards, so
 * that posted work and started services have run before any assertion. Playback time passes
 * through the main looper's idleFor, and waitFor polls for downloads, which finish on other
 * threads. tearDown clears the shared playlist and closes the rig, which stops the server and
 * destroys the services.
 */
package com.mivorio.dev453956.app961101;

import static com.mivorio.dev453956.app961101.PodcastRig.row;
import static com.mivorio.dev453956.app961101.PodcastRig.rowTexts;
import static com.mivorio.dev453956.app961101.PodcastRig.sharedText;
import static com.mivorio.dev453956.app961101.PodcastRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.mivorio.dev453956.app961101.AudioService.PlaybackState;
import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast37003's list and episode screens, opened from the launcher, with their feed served on
 * 127.0.0.1 (PodcastRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37003Test {
    /**
     * Rebuilt for every test; tests change its episodes and slow fields mid-test to alter what the
     * feed serves next.
     */
    private PodcastRig rig;

    @Before
    public void setUp() throws Exception {
        // The name forms the feed path and the episode addresses that uri(n) builds.
        rig = new PodcastRig("Podcast37003");
    }

    @After
    public void tearDown() {
        // The playlist is set through a static method, so it would outlive this test's rig unless
        // cleared here.
        Podcast37003_PlaylistManager.setSharedPlaylist(null);
        rig.close();
    }

    /** Taps the podcast in the launcher and opens the screen it starts, as the system would. */
    private Podcast37003 openList() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView titles = (ListView) launcher.findViewById(R.id.list);
        // The launcher's row for this screen is the index of its class name in the launcher's
        // class array.
        final int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast37003.class.getName());
        // Robolectric records the activity the click starts instead of launching it, so the next
        // line builds the list from that recorded intent.
        titles.performItemClick(titles.getChildAt(position), position, position);
        final Podcast37003 list = Robolectric.buildActivity(Podcast37003.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        rig.pump();
        return list;
    }

    /** Picks the item of a row's long-press menu. */
    private void pick(final Podcast37003 list, final int index, final String title) {
        // The menu is built as a long press would build it, and it yields null when no item has
        // that title; the assertion message then names the missing title.
        final MenuItem item = PodcastRig.contextMenuItem(row(list, index), title);
        // onContextItemSelected must also return true, meaning the screen handled the item.
        assertTrue(title, item != null && list.onContextItemSelected(item));
        rig.pump();
    }

    /** Taps a row and opens the screen the list starts. */
    private Podcast37003_Episode openEpisode(final Podcast37003 list, final int index) {
        // Rows count from the top of the laid-out list; with the default two episodes, row 0 is
        // Episode 2 and row 1 is Episode 1.
        row(list, index).performClick();
        return startedEpisode(list);
    }

    /**
     * Both openEpisode and the goto-current-track test use this; it checks that the recorded start
     * targets the episode screen before building it.
     */
    private Podcast37003_Episode startedEpisode(final Activity from) {
        final Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(Podcast37003_Episode.class.getName(), started.getComponent().getClassName());
        final Podcast37003_Episode episode = Robolectric.buildActivity(Podcast37003_Episode.class, started).setup().get();
        rig.pump();
        return episode;
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        final Podcast37003 list = openList();
        // The rig serves two episodes by default, newest first.
        assertEquals(List.of("Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));

        // This changes only what later feed requests return, so three rows appear only if refresh
        // fetches the feed again.
        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));
    }

    @Test
    public void tappingAnEpisodeShowsItAndBackReturnsToTheList() throws Exception {
        final Podcast37003 list = openList();
        final Podcast37003_Episode episode = openEpisode(list, 1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        // Row 1 is the second of the two items.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // The rig dates episode n on day 7n - 6 of January, so episode 1 gets Jan 1.
        assertEquals("Jan 1, 2024", text(episode, R.id.date_text));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void playResumesFromTheSavedPositionThoughTheFeedGivesNoDuration() throws Exception {
        final Podcast37003 list = openList();
        // 3000 ms lies within the 10000 ms length the rig's media player reports for every
        // episode.
        rig.cache.setProgress(rig.uri(1), 3000);
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        rig.pump();
        // The check uses >= so that playback that has moved past the restored point still passes.
        assertTrue(rig.audio.getPosition() >= 3000);
    }

    @Test
    public void playOnTheEpisodeScreenStreamsItAndPausePausesIt() throws Exception {
        final Podcast37003_Episode episode = openEpisode(openList(), 1);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        // The default play mode is stream, so play streams the episode and does not download it
        // first.
        assertEquals(PlaybackState.Playing, rig.audio.getPlaybackState());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertTrue(rig.audio.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        // Three seconds of main-looper time pass, so the playing episode advances and the
        // elapsed-time view shows 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertEquals(PlaybackState.Paused, rig.audio.getPlaybackState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void aRowsContextMenuPlaysPausesRewindsAndStopsThatRow() throws Exception {
        final Podcast37003 list = openList();
        pick(list, 1, "Stream");
        assertEquals(PlaybackState.Playing, rig.audio.getPlaybackState());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", rowTexts(list, R.id.episode_status).get(1));

        // Letting playback run first gives pause a position above zero, which rewind must then
        // reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        pick(list, 1, "Pause");
        assertEquals(PlaybackState.Paused, rig.audio.getPlaybackState());
        assertTrue(rig.audio.getPosition() > 0);
        pick(list, 1, "Rewind");
        assertEquals(0, rig.audio.getPosition());
        pick(list, 1, "Stop");
        assertEquals(PlaybackState.Stopped, rig.audio.getPlaybackState());
        // A stopped row no longer offers Pause.
        assertNull(PodcastRig.contextMenuItem(row(list, 1), "Pause"));
    }
    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysIt() throws Exception {
        // This is set before any screen opens so the screens read DOWNLOAD; commit writes
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        final Podcast37003 list = openList();
        final Podcast37003_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        // The file arrives on the downloader's own thread, so this polls and pumps until playback
        // starts, for 15 s at most.
        rig.waitFor(() -> rig.audio.isPlaying());
        assertTrue(rig.cache.isCached(rig.uri(1)));
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        // Playback comes from the cached file, and the status reads Playing, not Streaming.
        assertFalse(rig.audio.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void theContextMenuDownloadsCancelsAndDeletesAndTheRowShowsIt() throws Exception {
        final Podcast37003 list = openList();
        pick(list, 1, "Download");
        rig.waitFor(() -> rig.cache.isCached(rig.uri(1)));
        assertEquals("Downloaded", rowTexts(list, R.id.episode_status).get(1));
        pick(list, 1, "Play");
        assertTrue(rig.audio.isPlaying() && !rig.audio.isStreaming());

        pick(list, 1, "Delete download");
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(1)));
        // Once deleted, the row may show any status but Downloaded, and its menu offers Download
        // again.
        assertFalse(rowTexts(list, R.id.episode_status).get(1).equals("Downloaded"));
        assertTrue(PodcastRig.contextMenuItem(row(list, 1), "Download") != null);

        // In slow mode the server writes 128 blocks of 64 KiB with 50 ms between them, about 6.4 s
        // in all, leaving time to see DOWNLOADING and cancel.
        rig.slow = true;
        pick(list, 0, "Download");
        // Row 0 is Episode 2, hence uri(2).
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.DOWNLOADING);
        assertEquals("Downloading", rowTexts(list, R.id.episode_status).get(0));
        pick(list, 0, "Cancel download");
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.CANCELLED);
        assertFalse(rig.cache.isCached(rig.uri(2)));
    }

    @Test
    public void theEpisodesMenuDownloadsCancelsAndDeletesAndTheScreenShowsIt() throws Exception {
        final Podcast37003_Episode episode = openEpisode(openList(), 1);
        // Nothing is cached yet, so Delete is hidden.
        assertFalse(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.waitFor(() -> rig.cache.isCached(rig.uri(1)));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // Once the episode is cached, the menu swaps Download for Delete.
        assertFalse(PodcastRig.optionsMenuItem(episode, R.id.download).isVisible());

        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.delete);
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(1)));
        // The deleted status is compared with its string resource.
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));

        rig.slow = true;
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.DOWNLOADING);
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.CANCELLED);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void shareSendsATextThatNamesTheEpisode() throws Exception {
        final Podcast37003 list = openList();
        pick(list, 1, "Share");
        // An episode that is not playing is shared by title followed by a parenthesised part; only
        // that prefix is checked.
        assertTrue(sharedText(list).startsWith("Listening to Episode 1 ("));

        pick(list, 0, "Stream");
        // The list's toolbar share names the playing episode, Episode 2 streamed from row 0,
        // followed by its address.
        PodcastRig.clickOptionsMenuItem(list, R.id.share);
        // sharedText consumes the next recorded start, so each share is read once, in order.
        assertEquals("Listening to Episode 2 " + rig.uri(2), sharedText(list));

        final Podcast37003_Episode episode = openEpisode(list, 1);
        PodcastRig.clickOptionsMenuItem(episode, R.id.share);
        assertTrue(sharedText(episode).startsWith("Listening to Episode 1 ("));
    }

    @Test
    public void repeatModesReachTheServiceAndGotoAndStopActOnThePlayingEpisode() throws Exception {
        final Podcast37003 list = openList();
        pick(list, 1, "Stream");
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_single);
        // 10500 ms passes the 10000 ms end of the episode; with repeat single, Episode 1 is still
        // current and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertTrue(rig.audio.isPlaying());

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        // With repeat all, the end of Episode 1 moves playback on to Episode 2.
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);

        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        // goto_current_track opens the episode screen for the episode now playing, Episode 2.
        assertEquals("Episode 2", text(startedEpisode(list), R.id.title_text));

        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        assertEquals(PlaybackState.Stopped, rig.audio.getPlaybackState());

        // Repeat all holds for the list refreshed and then opened again from the launcher.
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        // A second list is opened from the launcher; its row 1 is Episode 1.
        pick(openList(), 1, "Stream");
        // Episode 2 follows the end of Episode 1 only if repeat all survived the refresh and the
        // reopened list.
        rig.playToTheEnd();
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
    }
}
