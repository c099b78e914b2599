/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent opens the URL,
 * and parse turns the XML stream into one ContentValues per item, using readText for element text
 * and column to map tag names to columns. Each item is then stamped with the channel and a single
 * timestamp before it is inserted. That same timestamp drives the optional deletion of older rows
 * and is saved per channel in SharedPreferences; sendFeedBroadcast brackets the whole run.
 */
package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one feed (extras URL, CHANNEL_ID, MEDIA_SUPPORT, REMOVE_ITEMS_NOT_IN_FEED) and writes
 * its items (RSS item or Atom entry) as FeedContract.Items of that channel. Broadcasts
 * FEED_STARTING before the fetch and FEED_PROCESSED (STARTING false) after it, also on failure,
 * when the items are left as they were.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";
    private static final String ACTION_FEED_STARTING = "com.mivorio.dev453956.app961101.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "com.mivorio.dev453956.app961101.intent.action.FEED_PROCESSED";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no feed, so nothing is done and no broadcast is sent.
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra("URL");
        // -1 when the extra is missing; the items are then written with channel_id -1.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        final boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);

        sendFeedBroadcast(ACTION_FEED_STARTING, url, true);
        HttpURLConnection connection = null;
        try {
            // Malformed addresses and network errors are IOExceptions and end in the catch below.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read; a timeout throws an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final List<ContentValues> items;
            // The stream is parsed completely and closed before any database write, so a parse
            // error leaves the table as it was.
            try (InputStream in = connection.getInputStream()) {
                items = parse(in, mediaSupport);
            }

            // A single value for the whole run: every inserted row gets it, and the delete and the
            // saved refresh date below use the same string.
            final String now = DateParser.now();
            final ContentResolver contentResolver = getContentResolver();
            // Last item first, so the newest item gets the highest _id.
            for (int i = items.size() - 1; i >= 0; i--) {
                final ContentValues values = items.get(i);
                // Set after parsing, and column never yields these two names, so no feed value is
                // overwritten.
                values.put("channel_id", channelId);
                values.put("last_update", now);
                contentResolver.insert(FeedContract.Items.CONTENT_URI, values);
            }
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Removes this channel's rows whose last_update is below the stamp of this run,
                // that is, rows not stamped now.
                contentResolver.delete(FeedContract.Items.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[]{Long.toString(channelId), now});
            }
            // Items with last_update >= this date are the ones in the feed (RSSContentActivity).
            getSharedPreferences("com.mivorio.dev453956.app961101.RssRefreshDates", 0).edit()
                    .putString(Long.toString(channelId), now).apply();
        } catch (IOException | XmlPullParserException e) {
            // Only IO and XML errors are caught; any other exception still passes through the
            // finally block, which disconnects and sends the broadcast.
            Log.w(TAG, "Feed " + url + " not loaded: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            sendFeedBroadcast(ACTION_FEED_PROCESSED, url, false);
        }
    }

    private void sendFeedBroadcast(String action, String url, boolean starting) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("URL", url);
        broadcast.putExtra("STARTING", starting);
        sendBroadcast(broadcast);
    }

    /**
     * One ContentValues per item, in the feed's order. Names keep their prefixes
     * (content:encoded), as namespaces are not processed.
     */
    private static List<ContentValues> parse(InputStream in, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the XML declaration.
        parser.setInput(in, null);
        final List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        // Visits every event. For example, <item><title>A</title><pubDate>X</pubDate></item> gives
        // {title=A, pubdate=X}.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Checked before the START_TAG filter below because it acts on END_TAG events; an end
            // tag closes the open item only while one is open.
            if (event == XmlPullParser.END_TAG && item != null
                    && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                items.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("item") || name.equals("entry")) {
                // A new item or entry start drops any unfinished one.
                item = new ContentValues();
            } else if (item == null) {
                // Elements outside any item, such as the channel's own title, are skipped.
                continue;
            } else if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
                if (!item.containsKey("link")) {
                    item.put("link", parser.getAttributeValue(null, "href"));
                }
            } else if (name.equals("enclosure")) {
                // With media support, put overwrites, so the last enclosure's url is kept.
                if (mediaSupport) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                }
            } else {
                final String column = column(name);
                // Only the first value per column is kept. For example, pubDate followed by
                // dc:date both map to pubdate, so only the pubDate text is stored. Elements mapped
                // to no column are not consumed, so their child elements are still examined.
                if (column != null && !item.containsKey(column)) {
                    // readText leaves the parser on this element's END_TAG, so the outer loop's
                    // next() continues after it.
                    item.put(column, readText(parser).trim());
                }
            }
        }
        return items;
    }

    /** Text of the current element, including the text of any child elements; ends on its END_TAG. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        final StringBuilder text = new StringBuilder();
        // The depth is taken at the start tag. The loop stops only at the END_TAG back at that
        // depth, so the end tags of nested elements are passed over: <content>a<b>c</b>d</content>
        // gives "acd", and an empty element gives "".
        final int depth = parser.getDepth();
        for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth;
                event = parser.next()) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }

    /**
     * Several element names share one column, and parse keeps the first one seen in an item. null
     * means the element is not stored. A link without an href arrives here and is stored as text.
     */
    private static String column(String name) {
        switch (name) {
            case "title":
            case "link":
            case "guid":
            case "description":
            case "summary":
            case "content":
                return name;
            case "itunes:summary":
                return "summary";
            case "content:encoded":
                return "content";
            case "pubDate":
            case "published":
            case "updated":
            case "dc:date":
                return "pubdate";
            default:
                return null;
        }
    }
}
