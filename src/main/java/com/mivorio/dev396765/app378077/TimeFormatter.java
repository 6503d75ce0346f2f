package com.mivorio.dev396765.app378077;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {}

    /**
     * Formats a playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int position) {
        int seconds = position / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
