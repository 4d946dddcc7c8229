package net.norvatec.islamsobhianashid;

import android.content.Context;
import android.text.format.Formatter;

/** Formats play times as "m:ss" ("h:mm:ss" from one hour on) and download sizes. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss"; 0 gives "0:00". */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        String secs = twoDigits(seconds % 60);
        if (hours > 0) {
            return hours + ":" + twoDigits(minutes) + ":" + secs;
        }
        return minutes + ":" + secs;
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /** Fills a format with two %s (done, total) with short file sizes. */
    public static String formatByteProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills a format with one %s with a short file size. */
    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
