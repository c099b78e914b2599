package com.mivorio.dev453956.app961101;

import com.mivorio.dev453956.app961101.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap each time the state of an address is set.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheState newState);
}
