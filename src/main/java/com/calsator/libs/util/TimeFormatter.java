/*
 * Formats a count of seconds as minutes and seconds; minutes are not capped at 59, so 3725 gives
 * 62:05.
 */
package com.calsator.libs.util;

import java.util.Locale;

public class TimeFormatter {

    /**
     * 秒数转 mm:ss
     */
    public static String formatTime(int seconds) {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
