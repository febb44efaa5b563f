package com.mivorio.dev662530.app826005;

/**
 * What a list needs from the download cache to show each row's state.
 */
public interface CacheManager {
    /**
     * The saved play position in milliseconds, or -1 when the file is not tracked.
     */
    int getProgress(String fileUri);

    CacheItem.Status getStatus(String fileUri);

    interface StatusListener {
        void onStatusChanged(String fileUri, CacheItem.Status status);
    }
}
