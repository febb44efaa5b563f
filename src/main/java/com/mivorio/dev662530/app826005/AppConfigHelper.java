package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Build-wide settings of the app: its name, accent colour and module titles.
 */
public final class AppConfigHelper {
    /**
     * This build has a single configuration.
     */
    private static final int CONFIG_ID = 0;

    private AppConfigHelper() {
    }

    public static int getConfigId(Context context) {
        return CONFIG_ID;
    }

    /**
     * The theme's colorAccent.
     */
    public static int getAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The application's label. The accent colour does not change the name.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The title of the module at classIndex in R.array.activity_000_classes, or "" when there is
     * none.
     */
    public static String getActivityName(Context context, int classIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return classIndex >= 0 && classIndex < titles.length ? titles[classIndex] : "";
    }
}
