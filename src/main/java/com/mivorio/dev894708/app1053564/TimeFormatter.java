package com.mivorio.dev894708.app1053564;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" for a time in milliseconds, e.g. 0:00, 3:07, 72:05.
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
