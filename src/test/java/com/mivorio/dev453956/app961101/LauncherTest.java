/*
 * Checks the launcher screen: the row at the position of the preferences class in the
 * activity_000_classes array shows "Preferences", and clicking that row starts an activity for
 * that class.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The h1000dp qualifier gives a tall screen, so more rows are laid out and getChildAt, which
 * reaches only laid-out rows, can find one further down the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LauncherTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any work queued on the main thread during setup before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) launcher.findViewById(R.id.list);
        // The position comes from the class-name array, so the test follows the array's order
        // rather than a fixed index. If the class is absent, indexOf gives -1, getChildAt returns
        // null and the next line throws.
        final int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(PodcastPreferences.class.getName());
        final TextView row = (TextView) list.getChildAt(position);
        assertEquals("Preferences", row.getText().toString());

        list.performItemClick(row, position, position);
        final Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    }
}
