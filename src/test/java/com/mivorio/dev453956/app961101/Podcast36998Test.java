/*
 * Tests Podcast36998's list and episode screens, with the PodcastRig helpers doing most of the
 * work: they start activities, open episodes from rows, read row texts and pick row menu items.
 * Only one list controller is tracked, listScreen, which tearDown pauses, stops and destroys;
 * episode screens are built through the rig. Row menu picks use pickIfOffered, which returns
 * whether the title was on that row's menu, so a test can check that an item is absent as well as
 * choose it. Time moves forward by idling the main looper, which is what advances the shown clock
 * and carries tracks past their end.
 */
package com.mivorio.dev453956.app961101;

import static com.mivorio.dev453956.app961101.PodcastRig.row;
import static com.mivorio.dev453956.app961101.PodcastRig.rowTexts;
import static com.mivorio.dev453956.app961101.PodcastRig.sharedText;
import static com.mivorio.dev453956.app961101.PodcastRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Podcast36998's list and episode screens with their feed served on 127.0.0.1 (PodcastRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36998Test {
    private PodcastRig rig;
    /**
     * Holds the last list built by launchList. A later launchList overwrites it, so only the
     * newest list is torn down here.
     */
    private ActivityController<Podcast36998> listScreen;

    @Before
    public void setUp() throws Exception {
        rig = new PodcastRig("Podcast36998");
    }

    @After
    public void tearDown() {
        Podcast36998_PlaylistManager.setCurrentPlaylist(null);
        // Null when a test failed before any list was launched.
        if (listScreen != null) {
            // The controller is taken from resumed through pause and stop to destroy, in lifecycle
            // order.
            listScreen.pause().stop().destroy();
        }
        rig.close();
    }

    /** Opens the list from the launcher, as a new user does. */
    private ActivityController<Podcast36998> launchList() {
        final MainActivity launcher = rig.start(MainActivity.class, null);
        final ListView screens = (ListView) launcher.findViewById(R.id.list);
        // The launcher row is found by its displayed title rather than by array index.
        // contentEquals compares against the CharSequence that getText returns, which need not be
        // a String. Every match is clicked, and getNextStartedActivity below takes the first
        // intent recorded.
        for (int i = 0; i < screens.getChildCount(); i++) {
            if ("Podcast 36998".contentEquals(((TextView) screens.getChildAt(i)).getText())) {
                screens.performItemClick(screens.getChildAt(i), i, i);
            }
        }
        // The list is built from the launcher's intent and then pumped, so the feed is loaded
        // before the controller is returned.
        listScreen = Robolectric.buildActivity(Podcast36998.class, shadowOf(launcher).getNextStartedActivity()).setup();
        rig.pump();
        return listScreen;
    }

    /**
     * Used by tests that need only the activity. launchList is called directly where the test also
     * drives the controller's lifecycle.
     */
    private Podcast36998 openList() {
        return launchList().get();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        final Podcast36998 list = openList();
        // rowTexts gathers the given view's text from each row in order, so the order and the
        // count are checked in one assert.
        assertEquals(List.of("Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));

        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));
    }

    @Test
    public void tappingAnEpisodeShowsItAndBackReturnsToTheList() throws Exception {
        final Podcast36998 list = openList();
        final Podcast36998_Episode episode = rig.openEpisode(list, 1, Podcast36998_Episode.class);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // The expectation runs the same relative-time formatting on the feed's fixed date string
        // against the current clock, so it holds on whatever day the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse("Mon, 01 Jan 2024 10:00:00 +0000").getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString(), text(episode, R.id.date_text));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        // The list is not finishing, so back returned to it rather than closing both screens.
        assertFalse(list.isFinishing());
    }

    @Test
    public void playResumesFromTheSavedPositionThoughTheFeedGivesNoDuration() throws Exception {
        final Podcast36998 list = openList();
        // A saved position of 3000 for episode 1, which must be resumed from even though the feed
        // gives no duration.
        rig.cache.setProgress(rig.uri(1), 3000);
        rig.openEpisode(list, 1, Podcast36998_Episode.class).findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.getPosition() >= 3000);
    }

    @Test
    public void playStreamsTheEpisodeWithItsTimeAndPausePauses() throws Exception {
        final Podcast36998_Episode episode = rig.openEpisode(openList(), 0, Podcast36998_Episode.class);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        assertTrue(rig.audio.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // The play and pause buttons swap: play is GONE while pause is shown.
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        // Idling 2100 ms lets the progress updates run and puts the clock past two seconds, shown
        // as 0:02. The total reads 0:10 even though the feed gives no duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals("0:10", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStopsThatRow() throws Exception {
        final Podcast36998 list = openList();
        // pickIfOffered returns true only when the row's menu had the title and the item was
        // picked.
        assertTrue(rig.pickIfOffered(list, 1, "Stream"));
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", rowTexts(list, R.id.episode_status).get(1));
        // Row 0 is not the row playing, so its menu offers no Pause. The false result shows the
        // menu is built per row.
        assertFalse(rig.pickIfOffered(list, 0, "Pause"));

        // Playback advances 2000 ms first, so that Rewind has a nonzero position to take back to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(rig.pickIfOffered(list, 1, "Pause"));
        assertTrue(rig.audio.isPaused());
        assertTrue(rig.pickIfOffered(list, 1, "Rewind"));
        assertEquals(0, rig.audio.getPosition());
        assertTrue(rig.pickIfOffered(list, 1, "Stop"));
        assertTrue(rig.audio.isStopped());
    }

    @Test
    public void inDownloadModePlayDownloadsThenPlaysAndTheMenuDeletesIt() throws Exception {
        // Committed before the list opens, so the screens see DOWNLOAD as the default play mode.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        final Podcast36998_Episode episode = rig.openEpisode(openList(), 1, Podcast36998_Episode.class);
        // Before any download, the menu offers download and hides delete.
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.download).isVisible());
        assertFalse(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());

        episode.findViewById(R.id.play).performClick();
        rig.waitFor(() -> rig.audio.isPlaying());
        assertTrue(rig.cache.isCached(rig.uri(1)));
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        // Played from the downloaded file, not streamed.
        assertFalse(rig.audio.isStreaming());

        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.delete);
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(1)));
        // The status text changes to Deleted once the file is gone.
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void episodeMenuDownloadsAndCancels() throws Exception {
        final Podcast36998_Episode episode = rig.openEpisode(openList(), 0, Podcast36998_Episode.class);
        // slow is set before the download, and the test waits for DOWNLOADING, so cancel arrives
        // while the download is still running.
        rig.slow = true;
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.DOWNLOADING);
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.CANCELLED);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertFalse(rig.cache.isCached(rig.uri(2)));
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndTheRowShowsIt() throws Exception {
        final Podcast36998 list = openList();
        assertTrue(rig.pickIfOffered(list, 0, "Download"));
        rig.waitFor(() -> rig.cache.isCached(rig.uri(2)));
        // The pump runs after the cache reports the file, so the row's status is read after that
        // change has been handled.
        rig.pump();
        assertEquals("Downloaded", rowTexts(list, R.id.episode_status).get(0));
        assertTrue(rig.pickIfOffered(list, 0, "Delete download"));
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(2)));
        // Deleting from the row menu also shows a toast, checked by its exact text.
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        rig.slow = true;
        assertTrue(rig.pickIfOffered(list, 1, "Download"));
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.DOWNLOADING);
        assertEquals("Downloading", rowTexts(list, R.id.episode_status).get(1));
        assertTrue(rig.pickIfOffered(list, 1, "Cancel download"));
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.CANCELLED);
        // A cancelled download leaves its row reading Download cancelled, not a blank status.
        assertEquals("Download cancelled", rowTexts(list, R.id.episode_status).get(1));
    }

    @Test
    public void shareSendsATextNamingTheEpisode() throws Exception {
        final Podcast36998 list = openList();
        assertTrue(rig.pickIfOffered(list, 1, "Share"));
        // Only the start of the text is fixed here. The episode screen's share below also checks
        // that the text ends with the episode's URI.
        assertTrue(sharedText(list).startsWith("Listening to Episode 1"));

        final Podcast36998_Episode episode = rig.openEpisode(list, 0, Podcast36998_Episode.class);
        PodcastRig.clickOptionsMenuItem(episode, R.id.share);
        final String text = sharedText(episode);
        // The shared text is the assert message, so a failure prints what was actually sent.
        assertTrue(text, text.startsWith("Listening to Episode 2") && text.endsWith(rig.uri(2)));
    }

    @Test
    public void repeatReachesTheServiceGotoOpensThePlayingEpisodeAndStopStops() throws Exception {
        final ActivityController<Podcast36998> controller = launchList();
        final Podcast36998 list = controller.get();
        // Repeat single is chosen before anything plays, so the mode has to persist through the
        // stop and restart below.
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_single);
        // Coming back to the list reloads its saved playlist, which keeps the mode.
        controller.pause().stop();
        rig.pump();
        controller.restart().start().resume();
        rig.pump();
        // Read from the service's playlist rather than the menu, so this shows the mode reached
        // playback.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
        assertTrue(rig.pickIfOffered(list, 0, "Stream"));
        // Under repeat single, running 500 ms past LENGTH ends episode 2, which starts again as
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_off);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        // With repeat off, episode 2, item 1 of 2, moves on to episode 1.
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);

        assertTrue(PodcastRig.optionsMenuItem(list, R.id.goto_current_track).isVisible());
        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        // startNext builds the activity from the list's next started intent. Its title shows goto
        // opened the playing episode 1.
        assertEquals("Episode 1", text(rig.startNext(list, Podcast36998_Episode.class), R.id.title_text));

        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        assertTrue(rig.audio.isStopped());
        // After stop, row 1's menu no longer has Pause and offers Stream again. contextMenuItem
        // returns null for an absent title.
        assertNull(PodcastRig.contextMenuItem(row(list, 1), "Pause"));
        assertNotNull(PodcastRig.contextMenuItem(row(list, 1), "Stream"));

        // Repeat all holds for the list refreshed and then opened again from the launcher.
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        // The old list is destroyed before a new one is opened from the launcher; openList then
        // replaces listScreen.
        controller.pause().stop().destroy();
        assertTrue(rig.pickIfOffered(openList(), 1, "Stream"));
        // Episode 1 is last of two, so repeat all, kept through the refresh and the new screen,
        // wraps playback back to episode 2.
        rig.playToTheEnd();
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
    }
}
