package com.mivorio.dev453956.app961101;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an episode file on a server (the copies' name for it says "7.html", but the
 * stream status page is FileMetadataTask's job).
 */
public class Bad7HtmlLoader extends TrackInfoTask<String> {

    public Bad7HtmlLoader(final Listener listener) {
        super(listener);
    }

    public Bad7HtmlLoader(final TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (final RuntimeException e) {
            return StreamInfo.empty();
        }
        finally {
            try {
                retriever.release();
            }
            catch (final IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
