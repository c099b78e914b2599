package com.mivorio.dev453956.app961101;

/**
 * Receives the tags a track-info loader read from an episode file; null when it read none.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
