/*
 * Drives Podcast36997 end to end under Robolectric. Each test opens the list through a click in
 * the launcher, then acts through rows, context menus and options menus, and checks both the views
 * and the rig's audio and cache objects. Every activity built is recorded in screens so tearDown
 * can close it, and the static current playlist is cleared between tests. The helpers share state
 * and must run in order: openList sets listController and list, which row, openEpisode and back
 * all read, and back expects the list to have been paused and stopped by openEpisode.
 */
package com.mivorio.dev453956.app961101;

import static com.mivorio.dev453956.app961101.PodcastRig.sharedText;
import static com.mivorio.dev453956.app961101.PodcastRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast36997's list and episode screens, opened from the launcher, with their feed served on
 * 127.0.0.1 (PodcastRig). The feed lists Episode 2 first, so row 0 is episode 2 and row 1 episode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36997Test {
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private PodcastRig rig;
    /**
     * Set by openList. The repeat test calls openList twice, and then these fields point at the
     * newest list while screens still holds the older one for closing.
     */
    private ActivityController<Podcast36997> listController;
    private Podcast36997 list;

    @Before
    public void setUp() throws Exception {
        // A new rig for each test, so fields a test changes, such as episodes and slow, start
        // again from their initial values.
        rig = new PodcastRig("Podcast36997");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        // The current playlist is set through a static method, so it is cleared here rather than
        // left for the next test running in the same process.
        Podcast36997_PlaylistManager.setCurrentPlaylist(null);
        // rig is null if its constructor threw in setUp; the check keeps tearDown from hiding that
        // failure behind a NullPointerException.
        if (rig != null) {
            rig.close();
        }
    }

    /** Taps the podcast in the launcher: the list finds no saved list and fetches the feed. */
    private void openList() {
        // setup() takes the launcher through create, start and resume, so its ListView has child
        // rows to click.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView titles = (ListView) launcher.findViewById(R.id.list);
        // The row is found by looking up this activity's class name in activity_000_classes, which
        // the launcher list is taken to follow in order. If the name were absent, indexOf gives -1
        // and getChildAt returns null.
        final int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast36997.class.getName());
        titles.performItemClick(titles.getChildAt(position), position, position);
        // The click only records the intent with the shadow. The list is built from that intent,
        // so it receives whatever extras the launcher put on it.
        listController = Robolectric.buildActivity(Podcast36997.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(listController);
        list = listController.get();
        // Rows are read only after this pump, which the tests rely on to let the feed fetch the
        // list started on creation complete.
        rig.pump();
    }

    private View row(int position) {
        // Position is a child index in the RecyclerView, not an adapter position. The tests treat
        // the two as the same because the list is never scrolled.
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Taps the row; the list goes to the background behind the episode screen. */
    private Podcast36997_Episode openEpisode(int position) {
        row(position).performClick();
        // The intent is taken before pausing the list. The pause and stop stand for the list going
        // behind the episode screen, and back later undoes them with restart, start and resume.
        final Intent intent = shadowOf(list).getNextStartedActivity();
        listController.pause().stop();
        // Added to screens so tearDown closes it, even after back has finished it.
        final ActivityController<Podcast36997_Episode> episode = Robolectric.buildActivity(Podcast36997_Episode.class, intent).setup();
        screens.add(episode);
        rig.pump();
        return episode.get();
    }

    private void back(Podcast36997_Episode episode) {
        episode.onBackPressed();
        // Fails if the episode screen handles back without finishing itself.
        assertTrue(episode.isFinishing());
        listController.restart().start().resume();
        rig.pump();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() {
        openList();
        assertEquals("Episode 2", text(row(0), R.id.episode_title));
        assertEquals("Episode 1", text(row(1), R.id.episode_title));

        // The rig now serves three episodes, so refresh must fetch again rather than reuse the two
        // rows on screen. The newest, Episode 3, lands in row 0.
        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals("Episode 3", text(row(0), R.id.episode_title));
    }

    @Test
    public void playResumesFromTheSavedPositionThoughTheFeedGivesNoDuration() throws Exception {
        openList();
        // A saved position of 3000 is set for episode 1 before its screen opens. Because the feed
        // gives no duration, the resume cannot depend on one.
        rig.cache.setProgress(rig.uri(1), 3000);
        openEpisode(1).findViewById(R.id.play).performClick();
        rig.pump();
        // The check is >= rather than ==, since playback may have moved past the saved point
        // before the position is read.
        assertTrue(rig.audio.getPosition() >= 3000);
    }

    @Test
    public void episodeScreenShowsTheEpisodeStreamsAndPausesItAndBackReturns() {
        openList();
        final Podcast36997_Episode episode = openEpisode(1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        // Row 1 is the second of the two items, hence "2 of 2", even though it is Episode 1.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // Only non-empty is checked, so the exact date format is not pinned here.
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        // After rig.play(3500) the clock reads 0:03, in whole seconds only.
        rig.play(3500);
        assertEquals("0:03", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        back(episode);
        // After back, row 1 still shows Episode 1, so the list returned in the same order.
        assertEquals("Episode 1", text(row(1), R.id.episode_title));
    }

    @Test
    public void rowContextMenuStreamsPausesRewindsAndStopsThatRow() {
        openList();
        rig.pick(list, 1, "Stream");
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", text(row(1), R.id.episode_status));

        // Playback is advanced first, so that Rewind has a nonzero position to take back to 0.
        rig.play(2000);
        rig.pick(list, 1, "Pause");
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(row(1), R.id.episode_status));
        rig.pick(list, 1, "Rewind");
        assertEquals(0, rig.audio.getPosition());
        rig.pick(list, 1, "Stop");
        assertTrue(rig.audio.isStopped());
    }

    @Test
    public void downloadModeDownloadsThenPlaysAndTheMenusDownloadCancelAndDelete() throws Exception {
        // commit, rather than apply, writes DOWNLOAD before the list is opened. In this mode play
        // must download first, so the test waits for playing instead of pumping once.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openList();
        final Podcast36997_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        rig.waitFor(() -> rig.audio.isPlaying());
        assertTrue(rig.cache.isCached(rig.uri(1)));
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertTrue(rig.audio.isPlayingLocal());
        PodcastRig.clickOptionsMenuItem(episode, R.id.stop);
        rig.pump();

        // With the file cached, the menu offers delete. Once the file is deleted, it offers
        // download instead.
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.delete);
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(1)));
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.DOWNLOADED);
        assertEquals("Downloaded", text(episode, R.id.status_text));

        back(episode);
        assertEquals("Downloaded", text(row(1), R.id.episode_status));
        rig.pick(list, 1, "Delete download");
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(1)));
        // slow is set just before the download that is to be cancelled, and the test waits for
        // DOWNLOADING before picking Cancel.
        rig.slow = true;
        rig.pick(list, 0, "Download");
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.DOWNLOADING);
        assertEquals("Downloading", text(row(0), R.id.episode_status));
        rig.pick(list, 0, "Cancel download");
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.CANCELLED);
        assertFalse(rig.cache.isCached(rig.uri(2)));

        // The same cancel path is checked from the episode screen for episode 2, which the
        // previous cancel left uncached.
        final Podcast36997_Episode second = openEpisode(0);
        PodcastRig.clickOptionsMenuItem(second, R.id.download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.DOWNLOADING);
        assertTrue(PodcastRig.optionsMenuItem(second, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(second, R.id.cancel_download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheState.CANCELLED);
        assertEquals("Download cancelled", text(second, R.id.status_text));
    }

    @Test
    public void shareNamesTheEpisode() {
        openList();
        // Share from a row's menu names that row's episode.
        rig.pick(list, 1, "Share");
        assertTrue(sharedText(list).contains("Episode 1"));

        // The options-menu share is tried after streaming row 0, and must name episode 2, the one
        // playing.
        rig.pick(list, 0, "Stream");
        PodcastRig.clickOptionsMenuItem(list, R.id.share);
        assertTrue(sharedText(list).contains("Episode 2"));

        final Podcast36997_Episode episode = openEpisode(1);
        PodcastRig.clickOptionsMenuItem(episode, R.id.share);
        assertTrue(sharedText(episode).contains("Episode 1"));
    }

    @Test
    public void repeatModeReachesTheServiceGoToCurrentTrackAndStop() {
        openList();
        rig.pick(list, 1, "Stream");
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        // Back from an episode the list loads its saved list again; the mode stays.
        back(openEpisode(1));
        // Each play runs 500 past LENGTH to get beyond the track's end. Under repeat all, episode
        // 1, the second of two, wraps round to episode 2 at the top.
        rig.play(PodcastRig.LENGTH + 500);
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_single);
        // Under repeat single, episode 2 ends and starts again as itself.
        rig.play(PodcastRig.LENGTH + 500);
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_off);
        // Under repeat off, episode 2, item 1 of 2, moves on to episode 1, item 2.
        rig.play(PodcastRig.LENGTH + 500);
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        final Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast36997_Episode.class.getName(), open.getComponent().getClassName());
        // TRACK_INDEX 1 is episode 1's position, the one now playing.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));

        // Repeat all holds for the list refreshed and then opened again from the launcher.
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        // openList goes through the launcher again and builds a second list. Repeat all must
        // survive both the refresh and the new screen, so episode 1 wrapping back to episode 2 is
        // checked once more.
        openList();
        rig.play(PodcastRig.LENGTH + 500);
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);

        // Stop from the options menu must reach the service, which the rig's audio then reports as
        // stopped.
        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        assertTrue(rig.audio.isStopped());
    }
}
