/*
 * Checks the Custompage687287 screen under Robolectric: its toolbar title and asset page, and how
 * its WebViewClient routes tel, mailto, web and mivorio links. It also checks the refresh spinner,
 * going back in page history and the module drawer. Each test builds the activity through start(),
 * then reads the results from the shadows of the WebView and the application, and from the latest
 * toast.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {
    /**
     * The page the screen loads at start. It is also passed to the page callbacks the refresh test
     * invokes.
     */
    private static final String ASSET_PAGE = "file:///android_asset/Custompage687287/index.html";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Started as the drawer and internal links start it. */
    private Custompage687287 start() {
        Custompage687287 page = Robolectric.buildActivity(Custompage687287.class,
                new Intent(app, Custompage687287.class)).setup().get();
        // Runs whatever setup posted to the main looper before the test inspects the screen.
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void opensWithItsTitleAndItsAssetPage() {
        Custompage687287 page = start();

        assertEquals("Website", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(ASSET_PAGE, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheAppsThatTakeThemOrStayInThePage() {
        Custompage687287 page = start();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();

        // True means the app handled the link itself. Spaces, parentheses and the dash are
        // stripped, so the dial intent carries +15555550100.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:+1 (555) 555-0100"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15555550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mailto:info@example.com"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        // False leaves a web link to load inside the page, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://example.com/"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mivorio://Podcast33079"));
        assertEquals(Podcast33079.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // An internal link to an unknown module still counts as handled, but it only shows a toast
        // naming the link.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mivorio://Nowhere"));
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());

        // Makes startActivity fail for intents that no activity resolves, so the tel link finds no
        // dialer and shows the toast instead.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:5555550100"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("The dialer is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsThePageWithASpinnerWhileItLoads() {
        Custompage687287 page = start();
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar);

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());

        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // The spinner is the refresh item's action view. It is set when a page starts loading and
        // cleared when it finishes.
        client.onPageStarted(page.webView, ASSET_PAGE, null);
        assertNotNull(page.refreshMenuItem.getActionView());
        client.onPageFinished(page.webView, ASSET_PAGE);
        assertNull(page.refreshMenuItem.getActionView());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        Custompage687287 page = start();
        ShadowWebView web = shadowOf(page.webView);
        // Two history entries make going back possible. Back then goes back in the WebView and
        // leaves the activity open.
        web.pushEntryToHistory(ASSET_PAGE);
        web.pushEntryToHistory("http://example.com/");

        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void drawerListsTheModulesAndItsStoreEntryOpensTheStoreLink() {
        Custompage687287 page = start();
        ListView modules = (ListView) page.findViewById(R.id.drawer_list);

        assertEquals(3, modules.getAdapter().getCount());
        assertEquals("Podcast", modules.getAdapter().getItem(0));
        assertEquals("Website", modules.getAdapter().getItem(1));
        assertEquals("Rate this app", modules.getAdapter().getItem(2));
        // Position 1 is this screen's own entry, checked in the drawer.
        assertEquals(1, modules.getCheckedItemPosition());

        // The current screen is not opened again.
        modules.performItemClick(null, 1, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Position 2 is the store entry, which opens the app's store page with ACTION_VIEW.
        modules.performItemClick(null, 2, 2);

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev662530.app826005", store.getDataString());
    }
}
