package com.mivorio.dev662530.app826005;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's records, keyed by file URI. AudioCacheSaver writes it with Java
 * serialization and AudioCacheLoader reads it back; the listeners belong to the service that
 * holds the map and are not saved. Every status change is reported to statusListener.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDeleted(String fileUri, String filePath, boolean success);
    }

    static AudioCacheMap INSTANCE = new AudioCacheMap(null);

    transient CacheManager.StatusListener statusListener;
    transient DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem getOrCreate(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem(fileUri);
            items.put(fileUri, item);
        }
        return item;
    }

    /**
     * The folder downloads go to: this app's own folder on external storage.
     */
    public String getFolder() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev662530.app826005/files/" + Environment.DIRECTORY_PODCASTS);
        return dir.getAbsolutePath();
    }

    /**
     * A path in the download folder named after the URI's file name. A hash of the whole URI in
     * front keeps two URIs that end in the same file name apart.
     */
    public String createPath(String fileUri) {
        String name = URLUtil.guessFileName(fileUri, null, null);
        return new File(getFolder(), Integer.toHexString(fileUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getPath(String fileUri) {
        CacheItem item = fileUri != null ? items.get(fileUri) : null;
        return item != null ? item.path : "";
    }

    public void setPath(String fileUri, String path) {
        getOrCreate(fileUri).path = path;
    }

    public boolean contains(String fileUri) {
        return fileUri != null && items.containsKey(fileUri);
    }

    public boolean isCached(String fileUri) {
        CacheItem item = fileUri != null ? items.get(fileUri) : null;
        return item != null && item.pinned;
    }

    public void setCached(String fileUri, boolean cached) {
        getOrCreate(fileUri).pinned = cached;
    }

    public int getProgress(String fileUri) {
        CacheItem item = fileUri != null ? items.get(fileUri) : null;
        return item != null ? item.progress : -1;
    }

    public void setProgress(String fileUri, int progress) {
        getOrCreate(fileUri).progress = progress;
    }

    public CacheItem getItem(String fileUri) {
        CacheItem item = fileUri != null ? items.get(fileUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String fileUri) {
        CacheItem item = fileUri != null ? items.get(fileUri) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The listener hears only real changes.
     */
    public void setStatus(String fileUri, CacheItem.Status status) {
        CacheItem item = getOrCreate(fileUri);
        if (item.status != status) {
            item.status = status;
            CacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fileUri, status);
            }
        }
    }

    public void setProgressAndStatus(String fileUri, int progress, CacheItem.Status status) {
        setProgress(fileUri, progress);
        setStatus(fileUri, status);
    }

    /**
     * Takes over the other map's records. Where both hold a file, the other map's record wins,
     * unless only this one still has the file downloaded.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || !mine.pinned || entry.getValue().pinned) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
