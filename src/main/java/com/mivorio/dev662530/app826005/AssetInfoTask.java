package com.mivorio.dev662530.app826005;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled audio file's own title and bitrate. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return StreamInfo.empty();
        }
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * release() declares IOException on newer SDKs.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * The title and bitrate (kbit/s) of the retriever's source, or StreamInfo.empty() when it has
     * neither. A source that could be read counts as online.
     */
    static StreamInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if ((title == null || title.length() == 0) && bitrate == null) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        info.serverStatus = 1;
        info.songTitle = title != null ? title : "";
        if (bitrate != null) {
            try {
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException ignored) {
            }
        }
        return info;
    }
}
