package com.mivorio.dev662530.app826005;

import android.app.Application;

/**
 * Only hands the application Context to NetworkChecker, whose calls take none.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(getApplicationContext());
    }
}
