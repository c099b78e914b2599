/*
 * Receives a stream resolution result for one audio item. On success it passes the stream info to
 * the owning screen; on error codes -1 and -3 it stores the failing URL there.
 */
package com.mivorio.dev453956.app961101;

import com.mivorio.dev453956.app961101.FileMetadataTask.ResolveListener;

final class TrackResolveListener implements ResolveListener {
    final Podcast37002 owner;
    final AudioItem item;

    TrackResolveListener(Podcast37002 podcast, AudioItem audioitem) {
        super();
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onResolved(StreamInfo streaminfo) {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onResolveError(String url, int i) {
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;

            // Codes -2 and 0 fall to the end of the switch with no action, the same as the default
            // case.
            case -2:
            case 0:
        }
    }
}
