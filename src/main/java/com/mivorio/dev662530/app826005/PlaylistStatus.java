package com.mivorio.dev662530.app826005;

/**
 * What Podcast33079_PlaylistManager is doing or last did.
 */
public enum PlaylistStatus {
    IDLE,
    LOADING,
    LOADED,
    NOT_LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
