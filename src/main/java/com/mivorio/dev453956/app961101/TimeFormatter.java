package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 or less gives "0:00".
     */
    public static String formatMillis(final int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(final int seconds) {
        final int total = Math.max(seconds, 0);
        final int hours = total / 3600;
        final int minutes = (total / 60) % 60;
        final int secs = total % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format takes the two sizes as strings, e.g. "Downloading %1$s of %2$s".
     */
    public static String formatProgress(final Context context, final long bytes, final long totalBytes, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * format takes the size as a string, e.g. "Downloading %1$s".
     */
    public static String formatBytes(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes, so a ProgressBar's int range holds any file size; progress and
     * maximum go through it alike.
     */
    public static int toProgressValue(final long bytes) {
        return (int) Math.min(bytes / 1024L, Integer.MAX_VALUE);
    }
}
