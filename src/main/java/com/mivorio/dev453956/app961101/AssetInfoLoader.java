/*
 * Reads the tags of the first asset descriptor on a background task with a MediaMetadataRetriever
 * and hands the retriever to readTags. Any runtime failure gives StreamInfo.empty() instead.
 */
package com.mivorio.dev453956.app961101;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an episode stored in the app's assets.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoLoader(final Listener listener) {
        super(listener);
    }

    public AssetInfoLoader(final TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(final AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out the asset's bytes, since the descriptor can
            // point into a larger file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        }
        catch (final RuntimeException e) {
            return StreamInfo.empty();
        }
        finally {
            // Runs on every path, so the retriever is released and the descriptor closed even
            // after a failed read; only files[0] is used.
            try {
                retriever.release();
                files[0].close();
            }
            catch (final IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
