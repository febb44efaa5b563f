package com.mivorio.dev662530.app826005;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Classifies the links of the web page and makes them readable in messages.
 */
public final class UrlChecker {
    /**
     * Links to this app's own modules, as mivorio://ModuleClass[/page].
     */
    static final String INTERNAL_SCHEME = "mivorio";

    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlChecker() {
    }

    public static boolean isInternalUri(Uri uri) {
        return uri != null && INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The link with its escapes decoded, "" for none.
     */
    public static String getDisplayUrl(Uri uri) {
        return uri != null ? Uri.decode(uri.toString()) : "";
    }

    /**
     * Drops the web scheme, "www." and a trailing slash, and shortens a long rest with an
     * ellipsis. Example: "https://www.example.com/" gives "example.com".
     */
    public static String formatDisplayUrl(String url) {
        if (url == null) {
            return "";
        }
        String text = url.replaceFirst("^(?i)https?://", "").replaceFirst("^(?i)www\\.", "");
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.length() > MAX_DISPLAY_LENGTH) {
            text = text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
        }
        return text;
    }

    /**
     * tel:+1 (555) 123-4567 and tel://5551234567 become tel:+15551234567 and tel:5551234567.
     * Digits, +, *, #, and the pause and wait characters stay.
     */
    public static Uri normalizeTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return uri;
        }
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
    }
}
