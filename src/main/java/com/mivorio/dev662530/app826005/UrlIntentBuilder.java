package com.mivorio.dev662530.app826005;

import android.net.Uri;

/**
 * Prepares the web page's links to other apps for the intents that carry them.
 */
public final class UrlIntentBuilder {
    private UrlIntentBuilder() {
    }

    /**
     * The link as the target app reads it: the scheme in lower case, the rest unchanged (a tel
     * link comes already normalized by UrlChecker). The flags argument is opaque here and left as
     * it is.
     */
    public static Uri transformUri(Uri uri, int flags) {
        return uri != null ? uri.normalizeScheme() : null;
    }

    /**
     * A link of a scheme the page does not handle itself, in the form another app is given.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
