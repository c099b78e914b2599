package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Podcast37002's list and episode screens with their feed served on 127.0.0.1 (PodcastRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37002Test {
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

    /** Opens the list from the launcher, as a user would. */
    private Podcast37002 openList() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        final int index = java.util.Arrays.asList(classes).indexOf(Podcast37002.class.getName());
        final android.widget.ListView screens = (android.widget.ListView) launcher.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        screens.performItemClick(screens.getChildAt(index), index, index);
        final Intent started = shadowOf(launcher).getNextStartedActivity();
        final Podcast37002 list = Robolectric.buildActivity(Podcast37002.class, started).setup().get();
        rig.pump();
        return list;
    }

    private static View row(final Podcast37002 list, final int row) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
    }

    private static List<String> rowTexts(final Podcast37002 list, final int id) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(text(recycler.getChildAt(i), id));
        }
        return texts;
    }

    private static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row and opens the screen the list starts, as the system would. */
    private Podcast37002_Episode openEpisode(final Podcast37002 list, final int row) {
        row(list, row).performClick();
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37002_Episode.class.getName(), started.getComponent().getClassName());
        final Podcast37002_Episode episode = Robolectric.buildActivity(Podcast37002_Episode.class, started).setup().get();
        rig.pump();
        return episode;
    }

    /** Long-presses a row of the list and picks the item with that title. */
    private void pick(final Podcast37002 list, final int row, final String title) {
        final MenuItem item = PodcastRig.contextMenuItem(row(list, row), title);
        assertTrue(title + " is offered", item != null);
        list.onContextItemSelected(item);
        rig.pump();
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
        final Podcast37002_Episode episode = openEpisode(list, 1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void playStreamsTheEpisodeWithItsTimeAndPausePausesIt() throws Exception {
        final Podcast37002_Episode episode = openEpisode(openList(), 1);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        assertTrue(rig.audio.isPlaying() && rig.audio.isStreaming());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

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
        pick(list, 1, "Stream");
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);
        assertEquals("Playing", text(row(list, 1), R.id.episode_status));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        pick(list, 1, "Pause");
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(row(list, 1), R.id.episode_status));
        pick(list, 1, "Rewind");
        assertEquals(0, rig.audio.getPosition());
        pick(list, 1, "Stop");
        assertTrue(rig.audio.isStopped());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", PlayerMode.DOWNLOAD.name()).commit();
        final Podcast37002_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        rig.waitFor(() -> rig.audio.isPlaying());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);
        assertTrue(rig.cache.isCached(rig.uri(2)));
        assertFalse(rig.audio.isStreaming());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowContextMenuDownloadsCancelsAndDeletesAndTheRowShowsIt() throws Exception {
        final Podcast37002 list = openList();
        pick(list, 0, "Download");
        rig.waitFor(() -> rig.cache.isCached(rig.uri(2)));
        assertEquals("Downloaded", text(row(list, 0), R.id.episode_status));
        pick(list, 0, "Delete download");
        assertFalse(rig.cache.isCached(rig.uri(2)));

        rig.slow = true;
        pick(list, 1, "Download");
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) == CacheItem.CacheState.DOWNLOADING);
        assertEquals("Downloading", text(row(list, 1), R.id.episode_status));
        pick(list, 1, "Cancel download");
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(1)) != CacheItem.CacheState.DOWNLOADING);
        assertFalse(rig.cache.isCached(rig.uri(1)));
    }

    @Test
    public void episodeMenuDownloadsCancelsAndDeletesAndTheScreenShowsIt() throws Exception {
        final Podcast37002_Episode episode = openEpisode(openList(), 0);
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
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(PodcastRig.optionsMenuItem(episode, R.id.cancel_download).isVisible());
        PodcastRig.clickOptionsMenuItem(episode, R.id.cancel_download);
        rig.waitFor(() -> rig.cache.getStatus(rig.uri(2)) != CacheItem.CacheState.DOWNLOADING);
        assertFalse(rig.cache.isCached(rig.uri(2)));
    }

    @Test
    public void shareSendsATextNamingTheEpisode() throws Exception {
        final Podcast37002 list = openList();
        pick(list, 1, "Share");
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1"));

        final Podcast37002_Episode episode = openEpisode(list, 0);
        PodcastRig.clickOptionsMenuItem(episode, R.id.share);
        sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2"));
    }

    @Test
    public void repeatModesReachTheServiceAndGotoAndStopActOnTheCurrentTrack() throws Exception {
        final Podcast37002 list = openList();
        pick(list, 0, "Stream");
        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_single);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        assertTrue(rig.audio.isPlaying());
        assertEquals(rig.uri(2), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_all);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        assertEquals(rig.uri(1), rig.audio.getCurrentItem().uri);

        PodcastRig.clickOptionsMenuItem(list, R.id.repeat_mode_off);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PodcastRig.LENGTH + 500));
        rig.pump();
        assertFalse(rig.audio.isPlaying());

        pick(list, 1, "Stream");
        PodcastRig.clickOptionsMenuItem(list, R.id.goto_current_track);
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37002_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        PodcastRig.clickOptionsMenuItem(list, R.id.stop);
        rig.pump();
        assertTrue(rig.audio.isStopped());
    }
}
