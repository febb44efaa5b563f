package com.mivorio.dev662530.app826005;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that plays AudioService's current item, with what it can do for that item: a
 * live stream can neither seek nor pause.
 */
public class AudioPlayer {
    public enum Operation { SEEK_TO, PAUSE }

    final MediaPlayer mediaPlayer;
    private final boolean liveStream;

    AudioPlayer(MediaPlayer mediaPlayer, boolean liveStream) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
    }

    public boolean supports(Operation operation) {
        return !liveStream;
    }

    public void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
