package dev.zentetix.craftersban.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TimeFormatter {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /** "1d 2h"-style text; -1 gives "Permanent". */
    public static String formatDuration(long milliseconds) {
        return DurationParser.formatDuration(milliseconds);
    }

    public static String formatDate(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    public static String formatTime(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    /**
     * Time left until the given moment, rounded up to the second; an end of -1 is permanent and
     * a moment already past gives "0s".
     */
    public static String formatRemaining(long endMillis) {
        if (endMillis == -1) {
            return formatDuration(-1);
        }
        long left = endMillis - System.currentTimeMillis();
        if (left <= 0) {
            return "0s";
        }
        return formatDuration((left + 999) / 1000 * 1000);
    }
}
