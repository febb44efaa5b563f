package com.mivorio.dev662530.app826005;

/**
 * How a remote episode is played: streamed, or downloaded first. The names are the values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
