package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for colouring views to match the toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0 when it does not resolve to one.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary that the given theme (for example a toolbar theme overlay) gives on top of
     * the context's theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * Black on light colours and white on dark ones, so that text on the colour stays readable.
     */
    public static int getForegroundColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor | 0xff000000) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
