package com.mivorio.dev662530.app826005;

/**
 * What the track-info tasks found about a track: a SHOUTcast server's figures for a live stream,
 * or the file's own title and bitrate. empty() is the one instance that means "nothing found".
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * 0 = offline.
     */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * kbit/s.
     */
    public int bitrate;
    String songTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
