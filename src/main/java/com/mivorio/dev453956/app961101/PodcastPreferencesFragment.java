package com.mivorio.dev453956.app961101;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preference screen and updates list preferences when their stored values
 * change, but only while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // a_4 is only set once super.onCreate has run, so this check fails fast when the call
        // comes too early.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preference screen and attach it, scheduling a bind if it changed
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged;
        // The screen is only replaced and a bind scheduled when the new screen differs from the
        // one attached.
        if (screen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // The hasMessages check stops a second message 1 being queued when one is already
            // pending.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Uses the same key that PodcastPreferences.getDefaultPlayMode reads. The preference must
        // be a ListPreference, or the cast throws.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Unregistered while paused, to pair with the registration in onResume.
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, because changes made while paused produce no callback.
        // playModePreference must already be set by a().
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = this.a(key);
        // Keys that are not list preferences are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
