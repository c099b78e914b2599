/*
 * Tests MivorioActivity through a minimal subclass that uses the launcher's layout. The first test
 * covers the toolbar title and up navigation back to MainActivity. The second covers how delayed
 * ad loads depend on the country code given to ConsentListener, with the eu_country preference and
 * AdLoader carrying that decision between calls.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen listed in activity_000_classes, as the podcast list screens are. */
    public static class ListedScreen extends MivorioActivity {
        /**
         * Counts calls to onDelayedAdLoad, so the test can see each time the base class let ads
         * load.
         */
        int delayedAdLoads;

        @Override
        protected void setContentView() {
            setContentView(R.layout.main_activity);
        }

        @Override
        public void onDelayedAdLoad() {
            delayedAdLoads++;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {getClass().getName()};
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityHelper().isReachable(this, "material");
        }
    }

    @Test
    public void upFromAListedScreenGoesBackToTheLauncher() {
        final ListedScreen screen = Robolectric.buildActivity(ListedScreen.class).setup().get();
        screen.setToolbarTitle(R.string.options_menu_preferences);
        assertEquals("Preferences", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

        // Simulates the toolbar's up button. The test then expects an intent for MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP set, and the screen finishing.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        final Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adsLoadOnlyOutsideTheEuUntilConsent() {
        final ListedScreen screen = Robolectric.buildActivity(ListedScreen.class).setup().get();
        // The country lookup answers from the locale: en-US is outside the EU.
        shadowOf(Looper.getMainLooper()).idle();
        // After setup and one idle of the main looper, exactly one delayed load has run, because
        // the en-US locale is outside the EU.
        assertEquals(1, screen.delayedAdLoads);

        // "de" marks the device as in the EU: the preference turns true, AdLoader refuses ads, and
        // the count stays at 1.
        new ConsentListener(screen).onCountryCode("de");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("eu_country", false));
        assertFalse(AdLoader.canLoadAds());
        assertEquals(1, screen.delayedAdLoads);

        // "CH" is outside the EU, so the flag is cleared, ads may load again and onDelayedAdLoad
        // runs a second time. The two calls pass lower-case and upper-case codes.
        new ConsentListener(screen).onCountryCode("CH");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("eu_country", true));
        assertTrue(AdLoader.canLoadAds());
        assertEquals(2, screen.delayedAdLoads);
    }
}
