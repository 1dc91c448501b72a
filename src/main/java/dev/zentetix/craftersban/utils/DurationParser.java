/*
 * Converts between duration strings such as "1h30m" and millisecond counts. parseDuration adds up
 * every number-and-unit pair it finds and returns -1 for permanent or -2 when no pair is found.
 * formatDuration splits a count into parts, taking a year as 365 days and a month as 30 days.
 */
package dev.zentetix.craftersban.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationParser {

    /**
     * Each match is one count followed by one unit letter; the input is lower-cased first, so
     * uppercase units match too.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+)([smhdwy])");

    /**
     * Parses a duration string (e.g., 1y, 10d, 5h, 30m) into milliseconds.
     * @param durationString The string to parse.
     * @return milliseconds, -1 for permanent, -2 for invalid/error.
     */
    public static long parseDuration(String durationString) {
        // Null counts as permanent, like "perm" or "permanent" in any case.
        if (durationString == null || durationString.equalsIgnoreCase("perm") || durationString.equalsIgnoreCase("permanent")) {
            return -1;
        }

        long milliseconds = 0;
        boolean valid = false;

        Matcher matcher = TIME_PATTERN.matcher(durationString.toLowerCase());
        // find() looks for pairs anywhere and skips the characters between them, so "1h30m" gives
        // 3600000 + 1800000 = 5400000.
        while (matcher.find()) {
            valid = true;
            long amount;
            try {
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                // A count too long for a long is invalid.
                return -2;
            }
            String unit = matcher.group(2);

            switch (unit) {
                case "s": milliseconds += amount * 1000; break;
                case "m": milliseconds += amount * 60 * 1000; break;
                case "h": milliseconds += amount * 60 * 60 * 1000; break;
                case "d": milliseconds += amount * 24 * 60 * 60 * 1000; break;
                case "w": milliseconds += amount * 7 * 24 * 60 * 60 * 1000; break;
                case "y": milliseconds += amount * 365L * 24 * 60 * 60 * 1000; break; 
            }
        }

        // A string with no pair, such as "" or "abc", returns -2 rather than 0.
        return valid ? milliseconds : -2;
    }
    
    /**
     * Returns -1 for permanent.
     */
    public static long parse(String input) {
        return parseDuration(input);
    }


    /**
     * Formats milliseconds into a human-readable string.
     * Example: "1y 2mo 1w 3d 5h"
     */
    public static String formatDuration(long milliseconds) {
        // Only -1 maps to Permanent; 0 and other negative values give an empty string because
        // every part fails its greater-than-zero check.
        if (milliseconds == -1) {
            return "Permanent";
        }

        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long weeks = days / 7; 
        long months = days / 30; 
        long years = days / 365; 

        StringBuilder result = new StringBuilder();
        
        // Each larger unit removes its share of days before the next one is counted, so 400 days
        // becomes "1y 1mo 5d".
        if (years > 0) {
            result.append(years).append("y ");
            days %= 365;
        }
        months = days / 30;
        if (months > 0) {
            result.append(months).append("mo ");
            days %= 30;
        }
        weeks = days / 7;
        if (weeks > 0) {
            result.append(weeks).append("w ");
            days %= 7;
        }
        if (days > 0) {
            result.append(days).append("d ");
        }
        
        // Hours, minutes and seconds are each reduced modulo their parent unit, so 90061000 ms
        // gives "1d 1h 1m 1s"; leftover milliseconds are dropped.
        hours %= 24;
        if (hours > 0) {
            result.append(hours).append("h ");
        }
        
        minutes %= 60;
        if (minutes > 0) {
            result.append(minutes).append("m ");
        }
        
        seconds %= 60;
        if (seconds > 0) {
            result.append(seconds).append("s");
        }

        return result.toString().trim();
    }
}
