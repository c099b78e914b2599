package com.mivorio.dev453956.app961101;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

/**
 * Read access to the cache state of episode addresses, as the episode lists show it.
 */
public interface CacheIndex {
    CacheState getStatus(String uri);

    /** The saved playback position of the address, -1 = none. */
    int getProgress(String uri);
}
