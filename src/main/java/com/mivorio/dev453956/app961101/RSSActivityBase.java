/*
 * Base for a feed list screen: it inserts a channel row for the subclass's feed URL, starts
 * RssService to fetch the feed when a refresh is due, and shows the channel's stored items through
 * cursor loader 1. loadFeed checks the channel's last_update and, when a refresh is due, registers
 * a response receiver, clears last_update and starts the service. That receiver later stores the
 * new time and restores the refresh icon. refreshItem and refreshPending carry the refresh icon
 * state between menu creation and the receivers, because a broadcast can arrive before the menu
 * exists. onResume and onPause pair the receiver registration, and onPause also stops the service.
 */
package com.mivorio.dev453956.app961101;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks, ListCallbacks.OpenListener, ListCallbacks.ShareListener {

    /**
     * Set in onCreate for this screen, and both receivers compare broadcast URLs against it.
     */
    private String feedUrl;

    /**
     * The menu's refresh item, which stays null until onCreateOptionsMenu runs. Both icon methods
     * check it for null.
     */
    private MenuItem refreshItem;
    /**
     * Set when hideRefreshIcon runs before the menu exists, so that onCreateOptionsMenu can apply
     * the hide once refreshItem is found.
     */
    private boolean refreshPending;

    /**
     * Non-null while a fetch started by loadFeed is running. loadFeed returns at once while it is
     * set, so this screen starts only one fetch at a time.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;

    /**
     * -1 means the title index has not been looked up yet. openItem passes the matching title to
     * the content screen.
     */
    int titleIndex = -1;
    /**
     * Stays -1 until loadFeed reads the id from the inserted channel's URI. The loader selection
     * and the service intent both use it.
     */
    private long channelId = -1;

    /**
     * The null check stops a second registration when onResume follows onCreate, since both call
     * this method.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        if (titleIndex == -1) {
            titleIndex = AppTitles.getTitleIndex(this);
        }

        registerStartReceiver();
        // loadFeed runs before initLoader so that channelId is already taken from the channel URI
        // when onCreateLoader builds its "channel_id = ?" argument. In the other order the first
        // query would use -1.
        loadFeed(false);

        // The loader starts only for a non-empty feed URL, the same condition under which loadFeed
        // sets channelId.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };
        String[] args = {
                Long.toString(channelId)
        };

        // Loads every item of the current channel. The sort order is null, so rows come in the
        // provider's default order.
        return new CursorLoader(this,
                FeedContract.Items.CONTENT_URI,
                projection,
                "channel_id = ?",
                args, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If a refresh started before the menu was built, the pending hide is applied here.
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            hideRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected abstract String getAnalyticsTitle();

    protected abstract String getAnalyticsType();

    protected abstract Class<?> getListActivityClass();

    protected abstract String getFeedUrl();

    protected abstract Intent getUpIntent();

    /**
     * Expected to return one of the LinkAction constants. openItem does nothing for any other
     * value.
     */
    protected abstract int getLinkAction();

    protected abstract boolean isMediaSupported();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by loadFeed only for an automatic refresh that is about to start, not for a manual
     * one.
     */
    protected abstract void onFeedStarting();

    /**
     * Called on every showRefreshIcon, and that includes the call from onPause even when no fetch
     * was running.
     */
    protected abstract void onRefreshStopped();

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        int loaderId = loader.getId();
        // Only loader 1, the item list, is handled. Its cursor replaces the list's current one.
        switch (loaderId) {
            case 1:
                swapCursor(cursor);
                break;
            default:
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // A manual refresh skips the five-minute check in loadFeed, but it still does nothing
        // while a fetch is in progress.
        if (id == R.id.refresh) {
            loadFeed(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A negative position is ignored. IN_APP and EXTERNAL both reopen the list activity class with
     * CLEAR_TOP, plus the item's position, the channel and the title; the two differ only in
     * OPEN_LINK_IN_APP. SHARE passes the link to UrlOpener and shows a toast when no activity can
     * handle it.
     */
    @Override
    public final void openItem(Cursor cursor, int position) {
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow
                    ("link"));

            Intent intent = null;

            switch (getLinkAction()) {
                case RSSActivityBase.LinkAction.IN_APP:
                    intent = new Intent(RSSActivityBase.this, getListActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case RSSActivityBase.LinkAction.EXTERNAL:
                    intent = new Intent(RSSActivityBase.this, getListActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case RSSActivityBase.LinkAction.SHARE:
                    try {
                        UrlOpener.open(RSSActivityBase.this, link);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(RSSActivityBase.this, R.string.error_loading_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // intent stays null for SHARE and for unknown link actions, so nothing more is
            // launched.
            if (intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppTitles.getTitle(this, titleIndex));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);

                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss96354);

                // A missing target activity is ignored without any message.
                try {
                    IntentLauncher.launch(RSSActivityBase.this, intent);
                } catch (ActivityNotFoundException ignored) {}
            }
        }
    }

    /**
     * Both receivers are dropped and the service is stopped. Because responseReceiver becomes
     * null, the next onResume can start a new fetch. If a fetch did not finish, last_update is
     * still the empty value loadFeed wrote, so the five-minute check does not block the retry.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        showRefreshIcon();

        Intent intent = new Intent(this, RssService.class);
        stopService(intent);
    }

    /**
     * The method does nothing while a fetch is running or when the feed URL is null or empty.
     * Otherwise it decides whether a refresh is due and, if so, starts it.
     */
    public final void loadFeed(boolean manualRefresh) {
        if (responseReceiver == null) {
            String url = feedUrl;
            if (url != null) {
                if (!url.equals("")) {
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("title", url);
                    values.put("link", url);
                    // The returned URI identifies the channel row, and its id becomes channelId.
                    Uri newUri = contentResolver.insert(FeedContract.Channels.CONTENT_URI, values);

                    String now = DateParser.now();
                    boolean updateFeed = false;


                    // If the query returns no row, updateFeed stays false and channelId keeps its
                    // previous value.
                    Cursor c = contentResolver.query(newUri, null, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            updateFeed = true;
                            channelId = ContentUris.parseId(newUri);
                            String lastUpdate;

                            // An automatic refresh is skipped while the last update is less than five minutes old.
                            if (!manualRefresh) {
                                lastUpdate = c.getString(c.getColumnIndexOrThrow(
                                        "last_update"));
                                // A null, empty or unparseable last_update lets the refresh go
                                // ahead. loadFeed itself writes an empty value when a fetch
                                // starts.
                                if (lastUpdate != null) {
                                    if (!lastUpdate.equals("")) {
                                        Date lastUpdateDate = DateParser.parse(lastUpdate);
                                        if (lastUpdateDate != null) {
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(lastUpdateDate);
                                            // Example: with a last update at 10:00 the limit is
                                            // 10:05. At 10:03 compareTo returns 1, so the refresh
                                            // is skipped. At 10:06 it returns -1, so the refresh
                                            // runs.
                                            cal.add(Calendar.MINUTE, 5);

                                            Date lastUpdateDatePlus = cal.getTime();
                                            Date nowDate = DateParser.parse(now);
                                            // Defaults to -1, so when the current time cannot be
                                            // parsed the refresh is not skipped.
                                            int result = -1;
                                            if (lastUpdateDatePlus != null && nowDate != null) {
                                                result = lastUpdateDatePlus.compareTo(nowDate);
                                            }

                                            if (result >= 0) {
                                                updateFeed = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        c.close();
                    }

                    if (updateFeed) {
                        if (!manualRefresh) {
                            onFeedStarting();
                        }

                        // The receiver is registered before startService so it is already in place
                        // when the service sends its processed broadcast. A non-null
                        // responseReceiver also blocks further loadFeed calls.
                        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app961101.intent.action.FEED_PROCESSED");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        responseReceiver = new RSSResponseReceiver();
                        registerReceiver(responseReceiver, intentFilter);

                        // last_update is cleared while the fetch runs, and RSSResponseReceiver
                        // writes the new time when the fetch ends.
                        ContentValues resetValues = new ContentValues();
                        resetValues.put("last_update", "");

                        contentResolver.update(FeedContract.Channels.CONTENT_URI,
                                resetValues,
                                "_id=?",
                                new String[]{channelId + ""});

                        Intent serviceIntent = new Intent(this, RssService.class);
                        serviceIntent.putExtra("URL", url);
                        serviceIntent.putExtra("CHANNEL_ID", channelId);
                        serviceIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                        serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                        startService(serviceIntent);
                    } else {
                        unregisterResponseReceiver();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        // On the first show this follows onCreate's loadFeed. If that call started a fetch,
        // responseReceiver is set and this call returns at once.
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sends plain text through a chooser. Example: title "Daily" and link L give "Daily: L"; an
     * empty title sends only L.
     */
    @Override
    public final void shareItem(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow
                    ("link"));

            if (!title.equals("")) {
                link = title + ": " + link;
            }
            intent.putExtra(Intent.EXTRA_TEXT, link);

            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    /**
     * The null check and the reset let this method be called more than once without unregistering
     * the receiver twice.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Expands the refresh item's action view. If the menu is not built yet, it records
     * refreshPending so that onCreateOptionsMenu can apply the expansion later.
     */
    protected final void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view when the menu exists, always notifies the subclass, and clears any
     * pending hide.
     */
    protected final void showRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        onRefreshStopped();
        refreshPending = false;
    }

    /**
     * Integer constants for getLinkAction. values() returns a copy, so callers cannot change
     * VALUES.
     */
    public static final class LinkAction {
        protected LinkAction() {

        }

        public static final int EXTERNAL = 1;
        public static final int IN_APP = 2;
        public static final int SHARE = 3;

        private static final int[] VALUES = {EXTERNAL, IN_APP, SHARE};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * loadFeed registers this receiver for FEED_PROCESSED. A FEED_STARTING action hides the icon
     * whatever the URL. Other broadcasts count only when their URL equals feedUrl: STARTING true
     * hides the icon, and STARTING false ends the refresh.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev453956.app961101.intent.action.FEED_STARTING")) {
                hideRefreshIcon();
            } else {
                if (url != null) {
                    if (url.equals(feedUrl)) {
                        if (!starting) {
                            showRefreshIcon();
                            // Unregistering clears responseReceiver, so later loadFeed calls can
                            // start a new fetch.
                            unregisterResponseReceiver();

                            // The stored time starts the five-minute window that loadFeed checks
                            // before its next automatic refresh.
                            String now = DateParser.now();
                            ContentResolver contentResolver = getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put("last_update", now);
                            contentResolver.update(FeedContract.Channels.CONTENT_URI,
                                    values,
                                    "_id=?",
                                    new String[]{channelId + ""});
                        } else {
                            hideRefreshIcon();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the refresh icon only when the broadcast's URL matches this screen's feedUrl. Other
     * feeds' broadcasts are ignored.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a URL extra is ignored.
            String url = intent.getStringExtra("URL");
            if (url != null) {
                if (url.equals(feedUrl)) {
                    hideRefreshIcon();
                }
            }
        }
    }
}
