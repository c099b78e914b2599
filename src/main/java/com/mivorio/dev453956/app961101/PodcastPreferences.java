/*
 * Shows the podcast settings screen. It hosts PodcastPreferencesFragment in the layout's content
 * area, uses the layout's toolbar as the action bar with an up arrow that finishes the activity,
 * and tells AdLoader when it stops. getDefaultPlayMode lets other code read the play mode that the
 * fragment's list stores.
 */
package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE string from default shared preferences, giving STREAM when
     * nothing is stored. The stored value must be a PlayerMode name, since valueOf throws
     * IllegalArgumentException otherwise.
     */
    public static PlayerMode getDefaultPlayMode(Context context) {
        PlayerMode playMode = PlayerMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String name = prefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
            playMode = PlayerMode.valueOf(name);
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Use the Toolbar in place of an Action Bar
        this.toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes this screen; super is still called for every item, including home.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }
}
