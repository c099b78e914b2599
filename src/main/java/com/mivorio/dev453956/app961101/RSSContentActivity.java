/*
 * Base for the screen that the list's openItem launches. It reads the position, channel id, title,
 * link mode, ad flags and up intent from the extras, then loads the channel's items through loader
 * 1 into a subclass-made CursorPagerAdapter. After each load it jumps to the given position. The
 * menu comes from the subclass's getMenuResId plus a share item added in code, and it is rebuilt
 * after each load and each page change so it follows the item being shown.
 */
package com.mivorio.dev453956.app961101;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    protected CursorPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    String activityTitle = "";

    boolean openLinkInApp = false;
    int currentPosition = -1;

    /**
     * Keeps 0 when there are no extras, and becomes -1 when the extras lack CHANNELID.
     */
    private long channelId = 0;
    /**
     * The page to show, taken from the extras (0 when the extra is missing). onLoadFinished
     * applies it after every load.
     */
    private int position = -1;

    private boolean onlyShowFeedItems = false;
    private boolean suppressAds;
    private boolean suppressAdmob;

    private Intent upIntent;

    /**
     * Returns the first of content and description that is neither null nor empty, and otherwise
     * falls back to summary. Example: content "" and description "D" give "D"; empty content and
     * description with a null summary give "".
     */
    protected static String getContentText(Cursor cursor) {
        String contentText = cursor.getString(cursor.getColumnIndexOrThrow
                ("content"));
        if (contentText == null) {
        } else if (contentText.equals("")) {
        } else {
            return contentText;
        }

        contentText = cursor.getString(cursor.getColumnIndexOrThrow
                ("description"));
        if (contentText == null) {
        } else if (contentText.equals("")) {
        } else {
            return contentText;
        }

        contentText = cursor.getString(cursor.getColumnIndexOrThrow
                ("summary"));
        if (contentText == null) {
            return "";
        }
        return contentText;
    }

    protected abstract CursorPagerAdapter createPagerAdapter();

    protected abstract ViewPager createViewPager();

    protected abstract int getMenuResId();

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("POSITION",
                    0);
            channelId = extras.getLong("CHANNELID",
                    -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // The title extra may be absent, so null becomes "" before it is used for the toolbar and
        // for analytics.
        if (activityTitle == null) {
            activityTitle = "";
        }

        setToolbarTitle(activityTitle);

        viewPager = createViewPager();

        // ViewPager keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();

        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(this);
        // The adapter is attached before the loader starts, so the first cursor has a pager to go
        // into.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            AdLoader.load(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.Placement.DEFAULT, suppressAdmob);
        }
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

        String selection;
        String strChannelId = Long.toString(channelId);
        String[] args = {
                strChannelId
        };
        // The shared preferences store a date string under the channel id's text, for example key
        // "7" for channel 7. When that entry exists, only items with last_update at or after it
        // are selected; otherwise all of the channel's items are.
        if (onlyShowFeedItems) {

            SharedPreferences refreshDatesPrefs = getSharedPreferences("com.mivorio.dev453956.app961101.RssRefreshDates", 0);
            String lastUpdateStr = null;
            if (refreshDatesPrefs != null) {
                lastUpdateStr = refreshDatesPrefs.getString(strChannelId, null);
            }
            if (lastUpdateStr != null) {
                selection = "channel_id = ?" + " AND last_update >= ?";
                args = new String[] {
                        strChannelId,
                        lastUpdateStr
                };
            } else {
                selection = "channel_id = ?";
            }
        } else {
            selection = "channel_id = ?";
        }

        return new CursorLoader(this,
                FeedContract.Items.CONTENT_URI,
                projection,
                selection,
                args, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getMenuResId(), menu);

        // The share item is added in code after inflation and always shown on the action bar, so
        // every menu resource gets it.
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            AdLoader.load(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout),
                    AdConfig.Placement.DEFAULT, suppressAdmob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        int loaderId = loader.getId();
        switch (loaderId) {
            case 1:
                if (pagerAdapter != null) {
                    pagerAdapter.swapCursor(cursor);
                }
                if (viewPager != null) {
                    // position is the value from the extras, so each load moves the pager to that
                    // page without animation.
                    viewPager.setCurrentItem(position, false);
                }
                // The menu is rebuilt because getMenuResId depends on the link of the current
                // item.
                supportInvalidateOptionsMenu();
                break;
            default:
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor when the loader resets.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up launches the supplied UP_INTENT. Without one, the superclass handles it.
        if (id == android.R.id.home && upIntent != null) {
            IntentLauncher.launch(this, upIntent);
            return true;
        }

        if (id != R.id.share) {
            return super.onOptionsItemSelected(item);
        }

        // Builds "title: link", or only the link when the title is empty, and starts the send
        // intent directly without a chooser. With no rows nothing is launched, but the click still
        // counts as handled.
        int index = viewPager.getCurrentItem();
        Intent intent = null;

        Cursor cursor = pagerAdapter.getCursor();
        if (index >= 0 && cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(index);

            String title = cursor.getString(cursor.getColumnIndexOrThrow
                    ("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow
                    ("link"));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String text = "";
            if (!title.equals("")) {
                text = title + ": ";
            }

            text += link;

            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    @Override
    public final void onPageSelected(int value) {
        // The menu depends on the page's link (RSSClassicContentActivity.getMenuResId).
        supportInvalidateOptionsMenu();
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int value) {
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    }
}
