/*
 * Starts the activity's delayed ad load when AdLoader.canLoadAds() returns true, and otherwise
 * does nothing.
 */
package com.mivorio.dev453956.app961101;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class ConsentGate {
    public static void showAdsIfAllowed(MivorioActivity activity) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final boolean isEuCountry = preferences.getBoolean("eu_country", false);
        if(AdLoader.canLoadAds())
            activity.onDelayedAdLoad();
    }
}
