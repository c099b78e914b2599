/*
 * A content screen that pages through a channel's items in a WebViewPager, with one
 * RSSContentFragment per cursor row. Each fragment gets the item's title, its link, content text
 * picked by getContentText, and a relative publish time. The menu depends on the page being shown:
 * it drops refresh when links are not opened in the app or when the current item has no link.
 */
package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createViewPager() {
        // The cast requires the R.id.pager view in rss_details_main to be a WebViewPager; any
        // other type throws ClassCastException.
        return (WebViewPager) findViewById(R.id.pager);
    }

    /**
     * Reads the link of the pager's current page, or "" when there is no cursor or the move fails.
     * Example: with openLinkInApp true, an empty link gives the no-refresh menu and a non-empty
     * link gives the full menu. onPageSelected rebuilds the menu, so this choice is made again for
     * each page.
     */
    @Override
    protected final int getMenuResId() {
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null) {
            if (viewPager != null && cursor.moveToPosition(viewPager.getCurrentItem())) {

                link = cursor.getString(cursor.getColumnIndexOrThrow
                        ("link"));
            }
        }

        if (!openLinkInApp || link.equals("")) {
            return R.menu.rss_content_options_menu_no_refresh;
        }

        return R.menu.rss_content_options_menu;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {
        };
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    public final class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {

            String title = cursor.getString(cursor.getColumnIndexOrThrow
                    ("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow
                    ("link"));
            String content = getContentText(cursor);

            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow
                    ("pubdate"));

            if (pubDate != null) {
                if (!pubDate.equals("")) {
                    Date publishedDate = DateParser.parse(pubDate);
                    Date now = new Date();
                    if (publishedDate != null) {
                        pubDate = DateParser.timeAgo(publishedDate, now);
                    } else {
                        pubDate = "";
                    }
                } else {
                    pubDate = "";
                }
            } else {
                pubDate = "";
            }

            return RSSContentFragment.newInstance(title, link, content, pubDate, openLinkInApp);
        }

    }
}
