/*
 * Points a MediaMetadataRetriever at the first given URI on the task's background thread and hands
 * it to AssetInfoTask.read for the fields. A missing URI or any runtime failure gives
 * StreamInfo.empty().
 */
package com.mivorio.dev662530.app826005;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote audio file's own title and bitrate.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return StreamInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is used because the source is a network URI.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs after read has produced its result and on every failure path.
            AssetInfoTask.release(retriever);
        }
    }
}
