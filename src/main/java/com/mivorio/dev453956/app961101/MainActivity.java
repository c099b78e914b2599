/*
 * Lists screen titles from one string array and, on a tap, starts the screen whose class name sits
 * at the same position in a parallel array, through AdLoader's interstitial step.
 */
package com.mivorio.dev453956.app961101;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens of R.array.activity_000_classes by title and opens the one
 * tapped.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_activity);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The titles and classes arrays must keep the same order, since the tapped position
        // indexes both.
        final String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        final Intent intent = new Intent().setClassName(this, className);
        // IntentLauncher's run starts the screen once AdLoader calls it back.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }
}
