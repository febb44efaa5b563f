package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private static final String LINK = "details?id=com.mivorio.dev662530.app826005";

    @Test
    public void opensTheStoreAppWhenOneTakesTheLink() {
        Application app = RuntimeEnvironment.getApplication();
        // A ResolveInfo with only a package name and a class name is enough for the shadow package
        // manager to report a handler for exactly this intent.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + LINK)), store);

        new Market261193().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + LINK, started.getDataString());
    }

    @Test
    public void fallsBackToTheWebLinkWithoutAStoreApp() {
        Application app = RuntimeEnvironment.getApplication();

        // No handler is registered here, so the package manager resolves nothing for the market
        // link and the web link is started instead.
        new Market261193().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://play.google.com/store/apps/" + LINK, started.getDataString());
    }
}
