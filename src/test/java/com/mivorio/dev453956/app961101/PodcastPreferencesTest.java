/*
 * Robolectric test of the podcast preferences screen: the default play mode reads as stream, and
 * choosing the second entry of the DEFAULT_PLAY_MODE list through its dialog makes both
 * getDefaultPlayMode and the preference's summary report download. Up then finishes the screen.
 * The main looper is idled after each step so that fragment transactions and the dialog run before
 * they are inspected.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void pickingDownloadSetsTheDefaultPlayModeAndUpCloses() {
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        final ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        final AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // Position 1 is the second entry, Download first; picking it stores the value.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", playMode.getSummary().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
