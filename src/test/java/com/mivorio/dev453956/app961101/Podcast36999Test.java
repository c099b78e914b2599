/*
 * Tests Podcast36999's list and episode screens with local row helpers. Before every row lookup
 * the RecyclerView is measured and laid out by hand, so its row views exist as children when they
 * are read. Activities are built through rig.start and rig.startNext from intents the launcher or
 * the list recorded, and tearDown only clears the static playlist and closes the rig. Each
 * openList builds a new list from the launcher, and the repeat test opens three in a row, relying
 * on the saved playlist to carry the repeat mode from one to the next.
 */
package com.mivorio.dev453956.app961101;

import static com.mivorio.dev453956.app961101.PodcastRig.sharedText;
import static com.mivorio.dev453956.app961101.PodcastRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast36999's list and episode screens with their feed served on 127.0.0.1 (PodcastRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36999Test {
    private PodcastRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PodcastRig("Podcast36999");
    }

    @After
    public void tearDown() {
        // The current playlist is set through a static method, so it is cleared here rather than
        // left for the next test in the same process.
        Podcast36999_PlaylistManager.setCurrentPlaylist(null);
        rig.close();
    }

    /** Opens the list from the launcher, as a user does. */
    private Podcast36999 openList() {
        final MainActivity launcher = rig.start(MainActivity.class, null);
        // The launcher row is found by its title in activity_000_titles. Since 0 is passed as the
        // row id, the click only works if the launcher acts on the position.
        final int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_titles)).indexOf("Podcast 36999");
        final ListView titles = (ListView) launcher.findViewById(R.id.list);
        titles.performItemClick(titles.getChildAt(position), position, 0);
        final Intent started = shadowOf(launcher).getNextStartedActivity();
        return rig.start(Podcast36999.class, started);
    }

    private static View row(final Podcast36999 list, final int position) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // 0 is an UNSPECIFIED measure spec. Measuring and then laying out to 1000 by 2000 pixels
        // makes the RecyclerView bind its rows; without a layout pass it has no children for
        // getChildAt to return.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler.getChildAt(position);
    }

    private static List<String> rowTexts(final Podcast36999 list, final int id) {
        final List<String> texts = new ArrayList<>();
        // Stops at the first position with no child, so the result lists every laid-out row in
        // order. Each step lays the list out again through row().
        for (int i = 0; row(list, i) != null; i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Picks a row's long-press menu item. */
    private void rowMenu(final Podcast36999 list, final int position, final String title) {
        // The title is the assert message, so a failure names the item missing from that row's
        // menu.
        assertTrue(title, rig.pickIfOffered(list, row(list, position), title));
    }

    private Podcast36999_Episode openEpisode(final Podcast36999 list, final int position) {
        row(list, position).performClick();
        // The row click only records an intent. startNext builds the episode screen from the
        // list's next started intent.
        return rig.startNext(list, Podcast36999_Episode.class);
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        final Podcast36999 list = openList();
        assertEquals(List.of("Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));

        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));
    }

    @Test
    public void tappingAnEpisodeShowsItAndBackReturnsToTheList() throws Exception {
        final Podcast36999 list = openList();
        final Podcast36999_Episode episode = openEpisode(list, 1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // Formatted with the same relative-time call and the same feed date, so the expectation
        // does not depend on the day the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse("Mon, 01 Jan 2024 10:00:00 +0000").getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void playResumesFromTheSavedPositionThoughTheFeedGivesNoDuration() throws Exception {
        final Podcast36999 list = openList();
        rig.cache.setProgress(rig.uri(1), 3000);
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        rig.pump();
        // Checked with >=, since playback may have moved past the saved 3000 before the position
        // is read.
        assertTrue(rig.audio.getPosition() >= 3000);
    }

    @Test
    public void playOnTheEpisodeScreenStreamsItAndPausePausesIt() throws Exception {
        final Podcast36999_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        // Idling 3000 ms lets the progress updates run, and the clock then shows 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("0:03", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuStreamPauseRewindAndStopActOnThatRow() throws Exception {
        final Podcast36999 list = openList();
        rowMenu(list, 1, "Stream");
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", rowTexts(list, R.id.episode_status).get(1));

        // Playback advances first, so Rewind has a nonzero position to take back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        rowMenu(list, 1, "Pause");
        assertTrue(rig.audio.isPaused());
        rowMenu(list, 1, "Rewind");
        assertEquals(0, rig.audio.getPosition());
        rowMenu(list, 1, "Stop");
        assertTrue(rig.audio.isStopped());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeAndThenPlaysIt() throws Exception {
        // Set through the support library's PreferenceManager and committed before the list opens,
        // so the screens read DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        final Podcast36999 list = openList();
        final Podcast36999_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        rig.waitFor(() -> rig.audio.isPlaying());
        assertTrue(rig.cache.isCached(rig.uri(1)));
        assertFalse(rig.audio.isStreaming());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        // Playing from the downloaded file shows Playing, not Streaming.
        assertEquals("Playing", text(episode, R.id.status_text));
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void rowMenuDownloadAndDeleteAndTheEpisodeMenuCancelShowTheirState() throws Exception {
        final Podcast36999 list = openList();
        rowMenu(list, 0, "Download");
        rig.waitFor(() -> rig.cache.isCached(rig.uri(2)));
        // The cache's own path for episode 2 is kept, so the delete below can be checked on disk
        // as well as in the cache.
        final File file = new File(rig.cache.getCachePath(rig.uri(2)));
        assertTrue(file.exists());
        assertEquals("Downloaded", rowTexts(list, R.id.episode_status).get(0));
        // The list checks its cache entries against the files when the cache index loads.
        LocalBroadcastManager.getInstance(rig.app).sendBroadcast(new Intent(PodcastRig.P + "AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PodcastRig.P + "extra.FILENAME", "Podcast36999_cache.dat"));
        // The broadcast carries this podcast's cache filename. After the pump, episode 2 must
        // still be cached, because its file exists.
        rig.pump();
        assertTrue(rig.cache.isCached(rig.uri(2)));

        rowMenu(list, 0, "Delete download");
        // The wait is on the file disappearing, not just on the cache status.
        rig.waitFor(() -> !file.exists());
        assertFalse(rig.cache.isCached(rig.uri(2)));

        rig.slow = true;
        final Podcast36999_Episode episode = openEpisode(list, 1);
        PodcastRig.clickOptionsMenuItem(episode, R.id.download);
        // Accepts the status Downloading either alone or followed by more text.
        rig.waitFor(() -> "Downloading".equals(text(episode, R.id.status_text)) || text(episode, R.id.status_text).startsWith("Downloading "));
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.waitFor(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(rig.cache.isCached(rig.uri(1)));
    }

    @Test
    public void shareSendsATextNamingTheEpisode() throws Exception {
        // A date the app cannot read is shown as it stands.
        rig.date = "late spring";
        final Podcast36999 list = openList();
        rowMenu(list, 1, "Share");
        // The shared text is, in order: Listening to, the title, the podcast name and the raw date
        // in parentheses, then the episode URI.
        assertEquals("Listening to Episode 1 (Podcast36999, late spring) " + rig.uri(1), sharedText(list));

        final Podcast36999_Episode episode = openEpisode(list, 0);
        PodcastRig.clickOptionsMenuItem(episode, R.id.share);
        assertTrue(sharedText(episode).contains("Episode 2"));
    }

    @Test
    public void repeatReachesTheServiceGotoOpensThePlayingEpisodeAndStopStops() throws Exception {
        rowMenu(openList(), 1, "Stream");
        // Streaming starts on one list screen and the repeat mode is set on a second, each built
        // by its own openList.
        PodcastRig.clickOptionsMenuItem(openList(), R.id.repeat_mode_all);
        // The list opened again loads the saved list; the chosen mode stays.
        final Podcast36999 list = openList();
        // Read from the service's playlist, so this shows that all-tracks mode reached playback
        // after the third screen loaded.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        // Episode 1 is last of two, so running past the end under repeat all wraps round to
        // episode 2.
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        assertTrue(rig.audio.isPlaying());

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_single);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        // Under repeat single, episode 2 restarts as itself.
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_off);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        // With repeat off, episode 2, the first item, moves on to episode 1.
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast36999_Episode.class.getName(), started.getComponent().getClassName());
        // TRACK_INDEX 1 is episode 1's position, the one now playing.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        // Stop from the options menu must reach the service, which the rig's audio then reports as
        // stopped.
        assertTrue(rig.audio.isStopped());
    }
}
