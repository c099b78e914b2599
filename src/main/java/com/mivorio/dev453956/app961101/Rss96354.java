/*
 * Fits the shared RSSActivityBase list screen to one feed by overriding its hooks: the layout,
 * options menu, parent class names, analytics labels, item screen class, feed address, up intent
 * and link mode. The two fetch callbacks are left empty.
 */
package com.mivorio.dev453956.app961101;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;

/**
 * The RSS feed screen: the items of the feed at R.string.rss96354_feed_url, each opened in
 * RSSClassicContentActivity.
 */
public class Rss96354 extends RSSActivityBase {

    /**
     * Used only by isParentReachable.
     */
    private final ActivityHelper helper = new ActivityHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_list_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.rss96354_title);
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected Class<?> getListActivityClass() {
        return RSSClassicContentActivity.class;
    }

    /**
     * A setting: the string resource, unless the default preferences hold another address.
     */
    @Override
    protected String getFeedUrl() {
        // The preference key has the same name as the resource, and a stored value replaces the
        // resource's address.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("rss96354_feed_url", getString(R.string.rss96354_feed_url));
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP together with SINGLE_TOP returns to an instance of this screen already in the
        // task: the activities above it are finished and the intent goes to its onNewIntent
        // instead of creating a new instance.
        return new Intent(this, Rss96354.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected int getLinkAction() {
        return LinkAction.IN_APP;
    }

    @Override
    protected boolean isMediaSupported() {
        // Tells the base class not to treat items as media for this feed.
        return false;
    }

    /**
     * Empty: this screen adds nothing when a fetch starts.
     */
    @Override
    protected void onFeedStarting() {
    }

    /**
     * Empty: this screen adds nothing when a refresh stops.
     */
    @Override
    protected void onRefreshStopped() {
    }
}
