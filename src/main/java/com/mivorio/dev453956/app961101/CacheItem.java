package com.mivorio.dev453956.app961101;

import android.content.Context;

/**
 * One entry of the audio cache index: the state of an episode address, the name of its file in
 * the cache directory, whether that file is downloaded, and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The status line text for this state. */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public boolean downloaded;
    /** Name of the file in the cache directory; AudioCacheService.getFilePath gives its full path. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Saved playback position in milliseconds, -1 = none. */
    public int progress = -1;

    /** An entry for an address the index does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
