package com.mivorio.dev453956.app961101;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the loaders of the episode lists' track-info dialog (FileMetadataTask for a live
 * stream, AssetInfoLoader for an asset, Bad7HtmlLoader for an episode on a server). Each reads its
 * source in the background and hands the result to its Listener (StreamInfo.empty() when it found
 * nothing), or the tags it read to its TrackInfoCallback, on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    public interface Listener {
        void onTrackInfoLoaded(StreamInfo info);
    }

    private final Listener listener;
    private final TrackInfoCallback callback;
    /** The tags read by readTags; null until then. */
    private TrackInfo tags;

    TrackInfoTask(final Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    TrackInfoTask(final TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final StreamInfo info) {
        if (listener != null) {
            listener.onTrackInfoLoaded(info);
        }
        if (callback != null) {
            callback.onTrackInfoLoaded(tags);
        }
    }

    /**
     * Keeps the file's artist, album and year for the callback; the stream info carries its title
     * and bit rate.
     */
    StreamInfo readTags(final MediaMetadataRetriever retriever) {
        tags = new TrackInfo();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        final StreamInfo info = new StreamInfo();
        info.online = 1;
        info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return info;
    }
}
