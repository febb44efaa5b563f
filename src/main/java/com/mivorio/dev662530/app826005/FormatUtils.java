package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * m:ss, or h:mm:ss from an hour on. A negative time reads 0:00.
     */
    public static String formatMillis(int ms) {
        return formatSeconds(ms / 1000);
    }

    public static String formatSeconds(int s) {
        if (s < 0) {
            s = 0;
        }
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        int seconds = s % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * format takes the loaded size and the total size, both as short file sizes.
     */
    public static String formatDownloadProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    public static String formatDownloadProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count as a progress bar value, in KiB so that files over 2 GB still fit an int.
     */
    public static int toProgressValue(long bytes) {
        return (int) Math.min(bytes >> 10, Integer.MAX_VALUE);
    }
}
