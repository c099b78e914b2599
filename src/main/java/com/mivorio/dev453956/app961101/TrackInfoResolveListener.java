/*
 * Resolve listener bound to one podcast and item; a successful resolve shows that item's track
 * info, and an error may record the failing path.
 */
package com.mivorio.dev453956.app961101;

final class TrackInfoResolveListener implements FileMetadataTask.ResolveListener {
    final Podcast37003 podcast;
    final AudioItem item;

    TrackInfoResolveListener(Podcast37003 p, AudioItem i) {
        podcast = p;
        item = i;
    }

    @Override
    public final void onResolved(StreamInfo result) {
        // The stream result is passed along with the item captured at construction.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onResolveError(String filePath, int error) {
        // Only these two error codes record the path
        switch (error) {
            case -3:
            case -1:
                podcast.lastBadHtml = filePath;
                break;
        }
    }
}
