/*
 * Robolectric tests for Podcast37001, whose list is a RecyclerView, so this file lays out rows,
 * reads their texts and builds context-menu picks itself rather than using the rig's list helpers.
 * Expected statuses come from CacheState labels in the app's resources rather than literal
 * strings. Playback time is advanced with rig.play. Each test gets a fresh PodcastRig, and
 * tearDown clears Podcast37001_PlaylistManager's static current playlist before closing it.
 */
package com.mivorio.dev453956.app961101;

import static com.mivorio.dev453956.app961101.PodcastRig.sharedText;
import static com.mivorio.dev453956.app961101.PodcastRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast37001's list and episode screens with their feed served on 127.0.0.1 (PodcastRig). The
 * feed lists Episode 2 (row 0) and Episode 1 (row 1).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37001Test {
    /**
     * Built anew for every test in setUp and closed in tearDown.
     */
    private PodcastRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PodcastRig("Podcast37001");
    }

    @After
    public void tearDown() {
        Podcast37001_PlaylistManager.setCurrentPlaylist(null);
        rig.close();
    }

    /** Opens the list from the launcher, as a new user would. */
    private Podcast37001 openList() {
        final MainActivity launcher = rig.start(MainActivity.class, null);
        final List<String> titles = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_titles));
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, titles.indexOf("Podcast 37001"), 0);
        // The launcher only records the intent, and the list is started from it.
        return rig.start(Podcast37001.class, shadowOf(launcher).getNextStartedActivity());
    }

    private static View row(final Podcast37001 list, final int row) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Rebinding and then measuring and laying out at 480 by 800 makes getChildAt return
        // freshly bound rows with current texts. The index is a child index, so it holds only
        // while every row fits within the 800 px height; these feeds have at most three rows.
        recycler.getAdapter().notifyDataSetChanged();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(row);
    }

    private static List<String> rowTexts(final Podcast37001 list, final int id) {
        final List<String> texts = new ArrayList<>();
        // The adapter's count is read on each pass, and each row is laid out again through row()
        // before its text is taken.
        for (int i = 0; i < ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Picks the item with that title from a row's long-press menu. */
    private void contextMenu(final Podcast37001 list, final int row, final int titleId) {
        // The menu item for that row's view and the string for titleId goes straight to
        // onContextItemSelected; the long-press menu itself is never opened.
        list.onContextItemSelected(PodcastRig.contextMenuItem(row(list, row), list.getString(titleId)));
        // Pumped after every pick so its effects land before the caller asserts.
        rig.pump();
    }

    private Podcast37001_Episode openEpisode(final Podcast37001 list, final int row) {
        row(list, row).performClick();
        // startNext starts the episode screen from the intent the list recorded.
        return rig.startNext(list, Podcast37001_Episode.class);
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        final Podcast37001 list = openList();
        assertEquals(List.of("Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));

        // The refreshed feed will carry three episodes, with the new one on top.
        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));
    }

    @Test
    public void tappingAnEpisodeShowsItAndBackReturnsToTheList() throws Exception {
        final Podcast37001 list = openList();
        final Podcast37001_Episode episode = openEpisode(list, 1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // This screen shows an absolute date rather than a relative span.
        assertEquals("Jan 1, 2024", text(episode, R.id.date_text));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void playResumesFromTheSavedPositionThoughTheFeedGivesNoDuration() throws Exception {
        final Podcast37001 list = openList();
        rig.cache.setProgress(rig.uri(1), 3000);
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        rig.pump();
        // The resumed position must be at or past the saved 3000 ms.
        assertTrue(rig.audio.getPosition() >= 3000);
    }

    @Test
    public void playStreamsTheEpisodeAndPausePausesIt() throws Exception {
        final Podcast37001_Episode episode = openEpisode(openList(), 1);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        // Advancing 2500 ms shows "0:02", so the label drops the part-second rather than rounding
        // up.
        rig.play(2500);
        assertTrue(rig.audio.isPlaying());
        assertTrue(rig.audio.isStreaming());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStopsThatRow() throws Exception {
        final Podcast37001 list = openList();
        contextMenu(list, 1, R.string.audio_context_menu_stream);
        rig.play(2500);
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        // The expected label is taken from CacheState in the list's context, so the check follows
        // the string resources.
        assertEquals(CacheState.STREAMING.getLabel(list), rowTexts(list, R.id.episode_status).get(1));

        contextMenu(list, 1, R.string.audio_context_menu_pause);
        assertTrue(rig.audio.isPaused());
        contextMenu(list, 1, R.string.audio_context_menu_rewind);
        // Rewind must put the position back to zero.
        assertEquals(0, rig.audio.getPosition());
        contextMenu(list, 1, R.string.audio_context_menu_stop);
        assertTrue(rig.audio.isStopped());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItAndDeleteRemovesIt() throws Exception {
        // commit writes the preference synchronously, before the episode screen opens.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        final Podcast37001_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        rig.waitFor(() -> rig.audio.isPlaying());
        assertTrue(rig.cache.isCached(rig.uri(2)));
        assertTrue(rig.audio.isPlayingLocal());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        // Once local playback has started, the status shows the PLAYING label.
        assertEquals(CacheState.PLAYING.getLabel(episode), text(episode, R.id.status_text));

        // The episode is downloaded, so Delete is offered; after the delete, Download must be
        // offered again.
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.delete);
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(2)));
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.download).isVisible());
    }

    @Test
    public void episodeMenuDownloadsAndCancels() throws Exception {
        final Podcast37001_Episode episode = openEpisode(openList(), 1);
        rig.slow = true;
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        rig.pump();
        // The test waits for the cache itself to report DOWNLOADING before it checks that the
        // cancel item has appeared.
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.DOWNLOADING);
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.CANCELLED);
        assertEquals(CacheState.CANCELLED.getLabel(episode), text(episode, R.id.status_text));
        // A cancelled download must leave nothing cached.
        assertFalse(rig.cache.isCached(rig.uri(1)));
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndTheRowShowsIt() throws Exception {
        final Podcast37001 list = openList();
        contextMenu(list, 0, R.string.audio_context_menu_download);
        rig.waitFor(() -> rig.cache.isCached(rig.uri(2)));
        assertEquals(CacheState.DOWNLOADED.getLabel(list), rowTexts(list, R.id.episode_status).get(0));
        contextMenu(list, 0, R.string.audio_context_menu_delete);
        rig.waitFor(() -> !rig.cache.isCached(rig.uri(2)));

        // With the rig slowed, the download stays in the DOWNLOADING state long enough for the row
        // to show it and be cancelled.
        rig.slow = true;
        contextMenu(list, 1, R.string.audio_context_menu_download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.DOWNLOADING);
        assertEquals(CacheState.DOWNLOADING.getLabel(list), rowTexts(list, R.id.episode_status).get(1));
        contextMenu(list, 1, R.string.audio_context_menu_cancel_download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheState.CANCELLED);
        assertEquals(CacheState.CANCELLED.getLabel(list), rowTexts(list, R.id.episode_status).get(1));
    }

    @Test
    public void shareSendsATextThatNamesTheEpisode() throws Exception {
        final Podcast37001 list = openList();
        contextMenu(list, 1, R.string.audio_context_menu_share);
        // Share from a row's menu gives the full text: the title, then the podcast name and date
        // in parentheses, then the episode's address.
        assertEquals("Listening to Episode 1 (Podcast37001, Jan 1, 2024) " + rig.uri(1), sharedText(list));

        contextMenu(list, 0, R.string.audio_context_menu_stream);
        PodcastRig.clickOptionsMenuItem(list, R.id.share);
        // While row 0 plays, the list's own Share names it without the parenthesised part.
        assertEquals("Listening to Episode 2 " + rig.uri(2), sharedText(list));
    }

    @Test
    public void repeatModesReachTheServiceAndGotoAndStopActOnThePlayingEpisode() throws Exception {
        final Podcast37001 list = openList();
        // Single repeat is chosen before streaming starts.
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_single);
        contextMenu(list, 1, R.string.audio_context_menu_stream);
        // Playing LENGTH plus 500 ms runs past Episode 1's end; with single repeat, Episode 1
        // plays again.
        rig.play(PodcastRig.LENGTH + 500);
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        // The replay began about 500 ms earlier, so LENGTH more runs past its end. Episode 1 is
        // the last track, so repeat all wraps to Episode 2, uri(2).
        rig.play(PodcastRig.LENGTH);
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37001_Episode.class.getName(), started.getComponent().getClassName());
        // Episode 2 is at track index 0. The default of -1 makes a missing extra fail the check.
        assertEquals(0, started.getIntExtra("TRACK_INDEX", -1));

        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        assertTrue(rig.audio.isStopped());
    }

    @Test
    public void theRepeatModeChosenHoldsForTheListLoadedAgain() throws Exception {
        // Single repeat is chosen on the first list; a second list opened from the launcher must
        // keep it, which shows when Episode 1 plays again after its end.
        PodcastRig.clickOptionsMenuItem(openList(), R.id.repeat_mode_single);
        final Podcast37001 again = openList();
        contextMenu(again, 1, R.string.audio_context_menu_stream);
        rig.play(PodcastRig.LENGTH + 500);
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
    }
}
