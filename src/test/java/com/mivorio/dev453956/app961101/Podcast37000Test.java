/*
 * Robolectric tests drive Podcast37000's episode list and episode screen the way a user would,
 * starting from the launcher's list, and check the screens along with the rig's audio player and
 * download cache. Each test gets a fresh PodcastRig in setUp. Actions that hand work to the player
 * or downloader are followed by rig.pump or rig.waitFor before any assertion. Playback time moves
 * on only when the main looper is idled for a given span. The feed lists Episode 2 in row 0, which
 * is rig.uri(2), and Episode 1 in row 1, which is rig.uri(1).
 */
package com.mivorio.dev453956.app961101;

import static com.mivorio.dev453956.app961101.PodcastRig.row;
import static com.mivorio.dev453956.app961101.PodcastRig.rowTexts;
import static com.mivorio.dev453956.app961101.PodcastRig.sharedText;
import static com.mivorio.dev453956.app961101.PodcastRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast37000's list and episode screens, opened from the launcher, with their feed served on
 * 127.0.0.1 (PodcastRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37000Test {
    /**
     * Built anew for every test in setUp and closed in tearDown, so no test sees another's rig.
     */
    private PodcastRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PodcastRig("Podcast37000");
    }

    @After
    public void tearDown() {
        // The playlist is set through a static call, so it is class-level state that would outlive
        // this test; it is cleared before the rig closes.
        Podcast37000_PlaylistManager.setLoadedPlaylist(null);
        rig.close();
    }

    /** Taps the podcast in the launcher and opens the screen it starts. */
    private Podcast37000 openList() {
        final MainActivity launcher = rig.start(MainActivity.class, null);
        final ListView titles = (ListView) launcher.findViewById(R.id.list);
        // The launcher row is found by looking up this activity's class name in
        // activity_000_classes, so the tap lands on the right row whatever order the array lists.
        final int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast37000.class.getName());
        titles.performItemClick(titles.getChildAt(row), row, row);
        // Under Robolectric the launcher only records the intent it starts; the list screen is
        // started from that recorded intent and so receives whatever the launcher put on it.
        return rig.start(Podcast37000.class, shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        final Podcast37000 list = openList();
        assertEquals(List.of("Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));

        // Raising the episode count before the refresh makes the refetched feed carry a third
        // episode, which must then appear at the top of the list.
        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));
    }

    @Test
    public void tappingAnEpisodeShowsItAndBackReturnsToTheList() throws Exception {
        final Podcast37000 list = openList();
        final Podcast37000_Episode episode = rig.openEpisode(list, 1, Podcast37000_Episode.class);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        // Row 1 is the second of the feed's two episodes, hence "2 of 2".
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // The expected date is computed at test time as an abbreviated span from the feed's
        // publication date to now, so it stays right however long after that date the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse("Mon, 01 Jan 2024 10:00:00 +0000").getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        // Back finishes only the episode screen; the list underneath must stay alive.
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void playResumesFromTheSavedPositionThoughTheFeedGivesNoDuration() throws Exception {
        final Podcast37000 list = openList();
        // A saved position of 3000 ms is stored before the episode opens, so Play must resume from
        // it even though the feed gives no duration to check it against.
        rig.cache.setProgress(rig.uri(1), 3000);
        rig.openEpisode(list, 1, Podcast37000_Episode.class).findViewById(R.id.play).performClick();
        rig.pump();
        // The check is >= rather than == because playback may already have moved on by the time
        // pump returns.
        assertTrue(rig.audio.getPosition() >= 3000);
    }

    @Test
    public void playStreamsTheEpisodeWithItsTimeAndPausePausesIt() throws Exception {
        final Podcast37000_Episode episode = rig.openEpisode(openList(), 1, Podcast37000_Episode.class);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.isPlaying() && rig.audio.isStreaming());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // Idling the main looper for 3000 ms advances playback by three seconds, which the
        // current-time label shows as "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStopsThatRow() throws Exception {
        final Podcast37000 list = openList();
        // pickIfOffered returns whether the row's menu offered that item, so this also asserts
        // that Stream was on the menu.
        assertTrue(rig.pickIfOffered(list, 1, "Stream"));
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", rowTexts(list, R.id.episode_status).get(1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(rig.pickIfOffered(list, 1, "Pause"));
        assertTrue(rig.audio.isPaused());
        // The 2000 ms idled before pausing must show in the paused position.
        assertTrue(rig.audio.getPosition() >= 2000);
        assertTrue(rig.pickIfOffered(list, 1, "Rewind"));
        assertEquals(0, rig.audio.getPosition());
        assertTrue(rig.pickIfOffered(list, 1, "Stop"));
        assertTrue(rig.audio.isStopped());
        // Row 0 is not the playing row, so its menu offers no Pause and the pick returns false.
        assertFalse(rig.pickIfOffered(list, 0, "Pause"));
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysIt() throws Exception {
        // commit rather than apply writes the preference synchronously, so it is in place before
        // the episode screen opens.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        final Podcast37000_Episode episode = rig.openEpisode(openList(), 0, Podcast37000_Episode.class);
        episode.findViewById(R.id.play).performClick();
        // Downloading and then playing do not finish within one pump, so the test waits until the
        // player reports playing.
        rig.waitFor(() -> rig.audio.isPlaying());
        // Row 0 is Episode 2, so its cache entry is keyed by uri(2).
        assertTrue(rig.cache.isCached(rig.uri(2)));
        assertTrue(rig.audio.isPlayingLocal());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndTheRowShowsIt() throws Exception {
        final Podcast37000 list = openList();
        assertTrue(rig.pickIfOffered(list, 0, "Download"));
        // The download is waited for rather than pumped once, because it completes on the
        // downloader's own thread.
        rig.waitFor(() -> rig.cache.isCached(rig.uri(2)));
        assertEquals("Downloaded", rowTexts(list, R.id.episode_status).get(0));
        assertTrue(rig.pickIfOffered(list, 0, "Delete download"));
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(2)));

        // With the rig slowed, the second download stays in progress long enough for its row to
        // show "Downloading" and be cancelled.
        rig.slow = true;
        assertTrue(rig.pickIfOffered(list, 1, "Download"));
        rig.waitFor(() -> "Downloading".equals(rowTexts(list, R.id.episode_status).get(1)));
        assertTrue(rig.pickIfOffered(list, 1, "Cancel download"));
        rig.waitFor(() -> "Download cancelled".equals(rowTexts(list, R.id.episode_status).get(1)));
        // A cancelled download must leave nothing counted as cached.
        assertFalse(rig.cache.isCached(rig.uri(1)));
    }

    @Test
    public void episodeMenuDownloadsCancelsAndDeletesAndTheScreenShowsIt() throws Exception {
        final Podcast37000_Episode episode = rig.openEpisode(openList(), 1, Podcast37000_Episode.class);
        // Nothing is downloaded yet, so Delete must be hidden.
        assertFalse(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        rig.slow = true;
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.waitFor(() -> PodcastRig.optionsMenuItem(episode, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.waitFor(() -> "Download cancelled".equals(text(episode, R.id.status_text)));

        rig.slow = false;
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.delete);
        rig.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(rig.cache.isCached(rig.uri(1)));

        // Cancelled while still queued, before the downloader takes it up, the download stops
        // all the same and leaves no file.
        rig.slow = true;
        // IntentService names its worker thread "IntentService[" plus the name it was given, so
        // the downloader's looper can be found by that name. get() needs the thread to exist
        // already, which the earlier downloads in this test ensure.
        final Looper downloads = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("IntentService[FileDownloader]")).findFirst().get();
        // Pausing the downloader's looper holds the new request undelivered, so the status reads
        // "Queued" and the cancel arrives before the downloader takes the request up.
        shadowOf(downloads).pause();
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.pump();
        assertEquals("Queued", text(episode, R.id.status_text));
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.pump();
        // Unpausing lets the held request run, and it must then end as cancelled.
        shadowOf(downloads).unPause();
        rig.waitFor(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        // The file is checked directly on disk, not only through the cache's own record.
        assertFalse(new File(rig.cache.getCachePath(rig.uri(1))).exists());
    }

    @Test
    public void shareSendsATextNamingTheEpisode() throws Exception {
        final Podcast37000 list = openList();
        assertTrue(rig.pickIfOffered(list, 1, "Share"));
        // Only the prefix is pinned; the text after the opening parenthesis is left unchecked.
        assertTrue(sharedText(list).startsWith("Listening to Episode 1 ("));

        final Podcast37000_Episode episode = rig.openEpisode(list, 0, Podcast37000_Episode.class);
        PodcastRig.clickOptionsMenuItem(episode, R.id.share);
        final String text = sharedText(episode);
        // The shared text is passed as the failure message so a mismatch shows the whole string.
        assertTrue(text, text.startsWith("Listening to Episode 2 (") && text.endsWith(rig.uri(2)));

        assertTrue(rig.pickIfOffered(list, 1, "Stream"));
        PodcastRig.clickOptionsMenuItem(list, R.id.share);
        // While row 1 plays, the list's own Share names the playing episode in a shorter form,
        // with no parenthesised part.
        assertEquals("Listening to Episode 1 " + rig.uri(1), sharedText(list));
    }

    /** Plays the last episode to its end under the repeat mode picked in the menu. */
    private void playLastToItsEnd(final Podcast37000 list, final int repeatItem) throws Exception {
        // repeatItem is a menu item id such as R.id.repeat_mode_off, chosen before playback
        // starts.
        PodcastRig.clickOptionsMenuItem(list, repeatItem);
        // Row 1, Episode 1, is the last of the two tracks.
        assertTrue(rig.pickIfOffered(list, 1, "Stream"));
        // Idling LENGTH plus 500 ms runs half a second past the episode's end, so whatever follows
        // the last track has happened by the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
    }

    @Test
    public void repeatModeFromTheMenuDecidesWhatFollowsTheLastEpisode() throws Exception {
        // This list is left and shown again, so the test drives its life itself.
        final ActivityController<Podcast37000> screen = Robolectric.buildActivity(Podcast37000.class).setup();
        rig.pump();
        final Podcast37000 list = screen.get();
        try {
            repeatModes(screen, list);
        }
        finally {
            // In finally, so the activity is torn down even when an assertion fails.
            screen.pause().stop().destroy();
        }
    }

    private void repeatModes(final ActivityController<Podcast37000> screen, final Podcast37000 list) throws Exception {
        playLastToItsEnd(list, R.id.repeat_mode_off);
        // With repeat off, playback stops after the last track.
        assertTrue(rig.audio.isStopped());
        playLastToItsEnd(list, R.id.repeat_mode_single);
        // With single repeat, the same track, uri(1), starts again.
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertTrue(rig.audio.isPlaying());
        // Stopping here makes the next run begin from a stopped player.
        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        playLastToItsEnd(list, R.id.repeat_mode_all);
        // With repeat all, playback wraps from the last track to the first, row 0's uri(2).
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        assertTrue(rig.audio.isPlaying());

        // Back on the list (it reloads its saved list), the chosen mode still holds.
        screen.pause().stop().restart().start().resume();
        rig.pump();
        // The mode is read from the player's playlist, not from the menu, so the check shows that
        // the reloaded list kept it.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisodeAndStopStopsIt() throws Exception {
        final Podcast37000 list = openList();
        assertTrue(rig.pickIfOffered(list, 1, "Stream"));
        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        // The list only records the intent; the episode screen is started from it to confirm it
        // opens the playing episode.
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        final Podcast37000_Episode episode = rig.start(Podcast37000_Episode.class, started);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("Streaming", text(episode, R.id.status_text));

        // Stop is picked from the list's menu while the episode screen is on top.
        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        assertTrue(rig.audio.isStopped());
    }
}
