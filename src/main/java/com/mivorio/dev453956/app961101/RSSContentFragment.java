/*
 * Packs a feed item's title, link, HTML content, date and link mode into the arguments Bundle in
 * newInstance, and onCreateView reads them back under the same keys to fill two text views and a
 * WebView. The WebView is kept in a field so the refresh menu item can reach it. The keys written
 * and read must stay identical.
 */
package com.mivorio.dev453956.app961101;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One feed item: its title, its date and its content (HTML). Links in the content open in the
 * page itself when openLinkInApp, else in the browser; the refresh item reloads the page.
 */
public class RSSContentFragment extends Fragment {

    /**
     * Set in onCreateView and used by onOptionsItemSelected, so it holds a value only once the
     * view has been created.
     */
    private WebView webView;

    /**
     * The values go into the arguments Bundle, not into fields, because the framework keeps a
     * fragment's arguments when it re-creates the fragment.
     */
    public static Fragment newInstance(String title, String link, String content, String pubDate,
                                       boolean openLinkInApp) {
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("pubDate", pubDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        final RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onOptionsItemSelected would not be offered the refresh
        // item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("pubDate"));

        // Copied into a final local so that the anonymous client below can capture it.
        final boolean openLinkInApp = args.getBoolean("openLinkInApp");
        webView = view.findViewById(R.id.content);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the address itself, in place of the item
                // content.
                if (openLinkInApp) {
                    return false;
                }
                // Otherwise the address goes to UrlOpener and the WebView stays on the content; if
                // no activity handles it, a short toast is shown instead.
                try {
                    UrlOpener.open(getActivity(), url);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                // true in both outcomes, so the WebView never loads the address itself on this
                // path.
                return true;
            }
        });
        // The item's link is the base, so relative addresses in the content resolve.
        webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html",
                "utf-8", null);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
