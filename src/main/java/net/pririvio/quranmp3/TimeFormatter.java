/*
 * Static, stateless formatters. Times always use Locale.US, while sizes use Android's Formatter
 * and so follow the device locale.
 */
package net.pririvio.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as "m:ss" ("h:mm:ss" from one hour on) and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in milliseconds; a negative time, meaning none, is "0:00". */
    public static String formatMillis(int ms) {
        // Integer division drops the part below a second: 65999 ms is 65 s, giving "1:05".
        return formatSeconds(Math.max(ms, 0) / 1000);
    }

    /** A time in seconds. */
    public static String formatSeconds(int seconds) {
        // For example, 3725 s gives 1, 62 % 60 = 2 and 5, so "1:02:05". Below an hour the minutes
        // are not padded, so 125 s is "2:05".
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Fills a format with two sizes, the bytes received and the total, such as "1.2 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        // The caller's format needs two %s slots, received size first.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a format with one size, the bytes received. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kilobytes, so that it fits a ProgressBar's int values. */
    public static int toProgressValue(long bytes) {
        // Truncates toward zero, so 1023 bytes count as 0. The int range covers up to about 2 TB.
        return (int) (bytes / 1024);
    }
}
