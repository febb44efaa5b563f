package com.mivorio.dev662530.app826005;

/**
 * Ad placement settings for AdLoader, a stand-in with no ad network: no ad is shown.
 */
public final class AdSettings {
    private AdSettings() {
    }

    public enum AdPosition {
        CONTENT
    }
}
