/*
 * Hosts a WebView page screen: onCreate configures the WebView and loads a bundled asset page
 * named by an intent extra, the saved history, or a URL from a string resource. PageWebViewClient
 * decides per link whether the activity consumes it (internal links, and dial, SMS, mail, map,
 * store and video schemes sent to other apps) or lets the WebView load it, and remembers the last
 * handled URL so an about:blank navigation can replay or reload it. PageChromeClient answers web
 * geolocation prompts, parking the prompt callback in fields that the permission dialog and
 * onRequestPermissionsResult later answer and clear. onPageStarted and onPageFinished toggle a
 * refresh-menu progress view, and the pageLoading flag lets onCreateOptionsMenu restore the
 * indicator when the menu is built after loading has begun.
 */
package com.mivorio.dev662530.app826005;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage687287 extends MivorioActivity {

    /**
     * Shared by all instances; here it is read only by isParentReachable to test whether the
     * "material" module is enabled.
     */
    private static MivorioActivity.ModuleHelper moduleHelper = new MivorioActivity.ModuleHelper();
    WebView webView;
    MenuItem refreshMenuItem;

    /**
     * Replaces the refresh item's icon with a progress layout; does nothing until
     * onCreateOptionsMenu has stored the item, and onPageFinished puts the plain icon back.
     */
    protected final void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * -1 means not yet loaded; onCreate fills it once from AppConfigHelper.
     */
    int configId = -1;
    /**
     * With the value set here (false), handleUrl opens sms and smsto links itself and skips the
     * external-handler block; nothing in this class assigns it.
     */
    private boolean useExternalHandler = false;
    private boolean pageLoading = false;
    /**
     * With the value set here (false), onCreate leaves WebView geolocation off and the chrome
     * client refuses every location prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private int pendingRequestCode = -1;
    /**
     * Callback and origin of the web location prompt awaiting a user answer; set only when a
     * permission request or rationale dialog is pending, and cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; returns quietly if the
     * WebView is not set yet, the method does not exist, or the call throws.
     */
    private void invokeWebViewMethod(String methodName){
        if(webView == null)
            return;
        try {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        }
        catch (NoSuchMethodException ignored){}
        catch (IllegalAccessException ignored){}
        catch (InvocationTargetException ignored){}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage687287_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Passes the lifecycle to the WebView and resumes cookie syncing; onPause below does the
     * reverse in the same order.
     */
    protected void onResume(){
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    protected void onPause(){
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the WebView history so onCreate can restoreState when the activity is recreated
        // without a page extra.
        webView.saveState(bundle);
    }

    protected void onStart(){
        super.onStart();
    }

    protected void onStop(){
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is nothing to go back to does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL the client handled or let through; starts empty and is read when about:blank
         * arrives, to re-handle or reload what came before.
         */
        String lastUrl = "";
        /**
         * Returns true when the activity consumed the URL and false when the WebView should load
         * it. Checks run in a fixed order: internal links, tel, sms, mailto, geo, market,
         * vnd.youtube, then the external-handler block, then the asset and about:blank cases, and
         * finally ordinary web loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            final String url = uri.toString();

            // Open internal links in the matching activity
            if (UrlChecker.isInternalUri(uri)) {
                // Internal links are always consumed, even when opening fails; the user only gets
                // a toast naming the link.
                if (!IntentHelper.openInternalLink(Custompage687287.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is normalised and transformed before ACTION_DIAL, which opens the
                // dialer with the number filled in rather than placing the call.
                launchActivity(Intent.ACTION_DIAL, UrlIntentBuilder.transformUri(UrlChecker.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When the external handler is on, sms links skip this branch and go through the
            // external-handler block below instead.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(UrlIntentBuilder.transformUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, UrlIntentBuilder.transformUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, UrlIntentBuilder.transformUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, UrlIntentBuilder.transformUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, UrlIntentBuilder.transformUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in the WebView; any other URI is converted and opened in an
            // outside app, with a toast if no app accepts it.
            if(useExternalHandler) {
                Uri externalUri = null;
                String uriString = null;
                try {
                    if (UrlChecker.isWebUri(uri)) {
                        lastUrl = url;
                        // Use WebView to open HTML links
                        return false;
                    }
                    externalUri = UrlIntentBuilder.toExternalUri(uri);
                    uriString = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                } catch (Exception ignored) {
                    if (UrlChecker.isWebUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatDisplayUrl(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            // Exact match only; this asset URL loads in the WebView and deliberately leaves
            // lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url)) {
                // Don't set the last URL; use WebView to open it
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)){
                // Re-handle the last URL if it used one of the handled schemes, otherwise reload it
                String lastUrlScheme = "";
                Uri lastUrlUri = Uri.parse(lastUrl);
                if(lastUrlUri != null){
                    lastUrlScheme = lastUrlUri.getScheme();
                }
                if(    "mivorio".equals(lastUrlScheme)
                    || "tel".equals(lastUrlScheme)
                    || "mailto".equals(lastUrlScheme)
                    || "geo".equals(lastUrlScheme)
                    || "market".equals(lastUrlScheme)
                    || "vnd.youtube".equals(lastUrlScheme)
                    || "sms".equals(lastUrlScheme)
                    || "smsto".equals(lastUrlScheme)
                    ) {
                    handleUrl(view, lastUrlUri);
                    return true;
                }
                else
                    view.loadUrl(lastUrl);
                return true;
            }

            // Any remaining URL is remembered so a later about:blank can reload it.
            lastUrl = url;
            // Use WebView to open HTML links
            return false;
        }

        /**
         * API 24 and later route here; the request URL goes through the same handleUrl logic as
         * the older string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed so nothing is loaded, and lastUrl takes that value.
            if (url == null || url.equals("")){
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        /**
         * lastUrl is set before the attempt so an about:blank replay can retry even a failed
         * launch; the false return on failure is ignored by handleUrl, which still reports the URL
         * as consumed.
         */
        private boolean launchIntent(Uri uri, String scheme){
            String url = uri.toString();
            lastUrl = url;
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as launchIntent; passing 0 as errorMessageResource suppresses the failure
         * toast.
         */
        private boolean launchActivity(String action, Uri uri, int errorMessageResource){
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if(errorMessageResource != 0)
                    Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, restores the plain refresh icon and flushes cookies to storage
         * once the page is done.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Setting the flag before showing the indicator lets onCreateOptionsMenu show it later if
         * the menu does not exist yet.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            Custompage687287.this.showRefreshIndicator();
        }

        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        /**
         * Grants twice the estimated size without asking; for example an estimated 5 MB database
         * gets a 10 MB quota.
         */
        @Override
        public void onExceededDatabaseQuota(
            String url,
            String databaseIdentifier,
            long quota,
            long estimatedDatabaseSize,
            long totalQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
            // Just allocate 2x the space needed
            // This doesn't need to involve the user in any way
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
        /**
         * The third callback argument is always false, so no answer is retained by the WebView and
         * each page visit can prompt again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Refused at once without storing the callback, so no permission result is expected
            // afterwards.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both location permissions already held: allow immediately without touching the
            // pending fields.
            if (ContextCompat.checkSelfPermission(Custompage687287.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Custompage687287.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                callback.invoke(origin, true, false);
            else {
                // Stored so the dialog buttons, the cancel listener and onRequestPermissionsResult
                // can answer the same prompt later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // If the system says a rationale should be shown, an explanation dialog comes
                // first: OK starts the permission request, while Cancel or dismissing the dialog
                // denies the prompt. Otherwise the request starts directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage687287.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Custompage687287.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage687287.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    new AlertDialog.Builder(Custompage687287.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, yesNoListener)
                        .setNegativeButton(android.R.string.cancel, yesNoListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        })
                        .create()
                        .show();
                } else
                    ActivityCompat.requestPermissions(Custompage687287.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Only code 1 with a pending prompt is handled here; anything else goes to the superclass.
     * Access counts as granted only if the result array is non-empty and every entry is granted,
     * e.g. [GRANTED, DENIED] gives false and an empty array from an interrupted request also gives
     * false. The pending fields are then cleared so a stale callback is never answered twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else {
            boolean granted = true;
            if (grantResults.length <= 0)
                granted = false;
            else
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    /**
     * Parent navigation is offered only while the "material" module is enabled.
     */
    protected boolean isParentReachable() {
        return moduleHelper.isEnabled(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Guarded so a configId already set is not reloaded.
        if (configId == -1)
            configId = AppConfigHelper.getConfigId(this);

        setToolbarTitle(R.string.Custompage687287_activity_title);

        String pageToLoad = "";

        // Must run before onResume, which calls CookieSyncManager.getInstance() to start syncing.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);

        // Plugin state is set only above API 7 (ECLAIR_MR1).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.setWebChromeClient(new PageChromeClient());

        // The setting is applied only when the flag is true; the chrome client checks the same
        // flag before granting.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());

        // These setting and cookie calls exist only from API 21 (Lollipop), so older devices keep
        // the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content in compatibility mode and accept third-party cookies
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // enable storage

        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases directory from the package name, e.g. a package "a.b"
        // gives "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // One flag drives pinch zoom, zoom support, overview mode and wide viewport together; the
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with its MIME type; if none
        // exists, IntentHelper.openUrl tries the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }catch(ActivityNotFoundException exception){
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();

        if(intent!=null){
            pageToLoad = intent.getStringExtra("com.mivorio.dev662530.app826005.NAVIGATION_PAGE");
        }

        if(pageToLoad != null && !pageToLoad.equals("")){
            String startPage = "file:///android_asset/Custompage687287" + pageToLoad;
            webView.loadUrl(startPage);

        }
        else
        {
            // A page extra wins over saved state; without one, the saved history is restored, or
            // on a fresh start the URL from the string resource is loaded.
            if(savedInstanceState != null)

                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Custompage687287_webview_content));
        }

        // Loads the content-position ad into its layout; onDelayedAdLoad repeats the same call
        // later.
        LinearLayout contentAdView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdView, AdSettings.AdPosition.CONTENT);
    }


    /**
     * This is where we create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept for the page callbacks; if a page is already loading when the menu is built, the
        // progress view is shown at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(pageLoading)
            showRefreshIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * This is where we respond to selected options.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh reloads the current page; the null check covers a menu tap before onCreate has
        // found the WebView.
        switch (item.getItemId()) {
        case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        // This layout must contain webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        LinearLayout contentAdView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdView, AdSettings.AdPosition.CONTENT);
    }

}
