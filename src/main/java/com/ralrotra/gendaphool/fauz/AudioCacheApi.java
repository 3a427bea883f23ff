package com.ralrotra.gendaphool.fauz;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /** Told of each change of a cached item's status. */
    interface StatusListener {
        /**
         * Called only when a status actually changes, not when the same status is set again.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
