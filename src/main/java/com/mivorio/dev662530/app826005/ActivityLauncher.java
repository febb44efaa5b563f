package com.mivorio.dev662530.app826005;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once AdLoader, a stand-in with no ad network, is done with its interstitial.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
