package com.mivorio.dev453956.app961101;

import android.net.Uri;

/**
 * Addresses of the RSS tables kept by FeedProvider.
 * Channels: _id, title, link (unique), last_update.
 * Items: _id, title, summary, description, content, link, media_link, pubdate, _data, thumb,
 * channel_id, last_update, guid.
 */
public final class FeedContract {

    public static final String AUTHORITY = "com.mivorio.dev453956.app961101.feeds";

    private FeedContract() {
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
