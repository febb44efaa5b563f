package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build-wide settings of the app: its name, accent colour and module titles.
 */
public final class AppConfigHelper {
    private AppConfigHelper() {
    }

    /**
     * The number in the screen's class name, e.g. 687287 for Custompage687287; 0 when it has none.
     */
    public static int getConfigId(Context context) {
        Matcher number = Pattern.compile("\\d+").matcher(context.getClass().getSimpleName());
        return number.find() ? Integer.parseInt(number.group()) : 0;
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
