package com.mivorio.dev662530.app826005;

import android.content.Context;

import java.io.Serializable;

/**
 * The cache's record of one file, keyed by its URI (fileName). pinned is true while a downloaded
 * copy is kept at path. progress is the saved play position in milliseconds.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int descriptionId;

        Status(int descriptionId) {
            this.descriptionId = descriptionId;
        }

        public String getDescription(Context context) {
            return context.getString(descriptionId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String fileName;
    public String path = "";
    public boolean pinned;
    public Status status = Status.NONE;
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The record returned for a file the cache does not track. It must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
