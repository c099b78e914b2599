package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Podcast36996's list and episode screens with their feed served on 127.0.0.1 (PodcastRig).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36996Test {
    private PodcastRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PodcastRig("Podcast36996");
    }

    @After
    public void tearDown() {
        Podcast36996_PlaylistManager.setPlaylist(null);
        rig.close();
    }

    private Podcast36996 openList() {
        final Podcast36996 list = Robolectric.buildActivity(Podcast36996.class).setup().get();
        rig.pump();
        return list;
    }

    private static List<String> rowTexts(final Podcast36996 list, final int id) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        final Podcast36996 list = openList();
        assertEquals(List.of("Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));

        rig.episodes = 3;
        PodcastRig.clickOptionsMenuItem(list, R.id.refresh);
        rig.pump();
        assertEquals(List.of("Episode 3", "Episode 2", "Episode 1"), rowTexts(list, R.id.episode_title));
    }

    /** Taps a row and opens the screen the list starts, as the system would. */
    private Podcast36996_Episode openEpisode(final Podcast36996 list, final int row) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast36996_Episode.class.getName(), started.getComponent().getClassName());
        final Podcast36996_Episode episode = Robolectric.buildActivity(Podcast36996_Episode.class, started).setup().get();
        rig.pump();
        return episode;
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAnEpisodeShowsItAndBackReturnsToTheList() throws Exception {
        final Podcast36996 list = openList();
        final Podcast36996_Episode episode = openEpisode(list, 1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Jan 1, 2024", text(episode, R.id.date_text));
        assertEquals("About episode 1", text(episode, R.id.description_text));

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }
}
