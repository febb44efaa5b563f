package com.mivorio.dev662530.app826005;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents to other apps, to the app store and to this app's own modules.
 */
public final class IntentHelper {
    /**
     * This build is for the Google Play store: no Amazon or other alternate store.
     */
    private static final boolean AMAZON_MARKET = false;
    private static final boolean ALTERNATE_MARKET = false;

    private IntentHelper() {
    }

    public static boolean isAmazonMarket() {
        return AMAZON_MARKET;
    }

    public static boolean isAlternateMarket() {
        return ALTERNATE_MARKET;
    }

    /**
     * The link in an alternate store; null, since this build has none.
     */
    public static String getAlternateMarketLink(Context context, String link) {
        return null;
    }

    /**
     * The Amazon store target of a Play store link: "details?id=P" gives "android?p=P" and
     * "developer?id=D" gives "android?s=D". Any other link gives "".
     */
    public static String getAmazonLinkTarget(String link) {
        if (link != null) {
            if (link.startsWith("details?id=")) {
                return "android?p=" + link.substring("details?id=".length());
            }
            if (link.startsWith("developer?id=")) {
                return "android?s=" + link.substring("developer?id=".length());
            }
        }
        return "";
    }

    /**
     * Opens the store app at marketUri, or the web page at webUrl when no store app takes it.
     */
    public static void openMarketLink(Context context, String marketUri, String webUrl) {
        try {
            if (new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)).resolveActivity(context.getPackageManager()) == null) {
                throw new ActivityNotFoundException(marketUri);
            }
            openUrl(context, marketUri);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Views the url in another app.
     *
     * @throws ActivityNotFoundException when no app takes it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens mivorio://Module[/page]: Module is one of R.array.activity_000_classes, and the page,
     * if any, is handed to the module as its NAVIGATION_PAGE. False when there is no such module.
     */
    public static boolean openInternalLink(Context context, Uri uri) {
        String module = uri.getHost();
        for (String className : context.getResources().getStringArray(R.array.activity_000_classes)) {
            if (className.equalsIgnoreCase(module)) {
                return openModule(context, className, uri.getPath());
            }
        }
        return false;
    }

    /**
     * Starts the module's class when it is an Activity; otherwise creates it and calls its
     * runIntent(Context). False when that fails.
     */
    static boolean openModule(Context context, String className, String page) {
        try {
            Class<?> moduleClass = Class.forName(context.getPackageName() + "." + className);
            if (Activity.class.isAssignableFrom(moduleClass)) {
                Intent intent = new Intent(context, moduleClass);
                if (page != null && page.length() > 0) {
                    intent.putExtra("com.mivorio.dev662530.app826005.NAVIGATION_PAGE", page);
                }
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                moduleClass.getMethod("runIntent", Context.class).invoke(moduleClass.newInstance(), context);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An sms or smsto link becomes a message to its number; other links are viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            String number = uri.getEncodedSchemeSpecificPart();
            int query = number.indexOf('?');
            if (query >= 0) {
                number = number.substring(0, query);
            }
            if (number.startsWith("//")) {
                number = number.substring(2);
            }
            return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", Uri.decode(number), null));
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
