/*
 * Negative times clamp to zero and leftover milliseconds are dropped. For example, 3723000 ms is
 * 3723 s, at least 3600, so it gives 1:02:03, while 187999 ms is 187 s and gives 3:07.
 */
package com.ixlerel.dev6716.app753441;

import java.util.Locale;

/**
 * Formats a playback time: 0:05, 3:07, 1:02:03.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                    seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
