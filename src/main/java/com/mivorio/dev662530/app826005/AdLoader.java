package com.mivorio.dev662530.app826005;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network, which this app does not have: no ad is loaded or shown. An
 * interstitial's follow-up action runs at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPosition position) {
    }

    /**
     * With no interstitial to show, the launcher runs straight away.
     */
    public static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    public static void reset() {
    }
}
