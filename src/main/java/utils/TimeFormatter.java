package utils;

import java.util.Locale;

/**
 * Shows a treatment time as minutes and seconds.
 */
public class TimeFormatter {

    /**
     * Whole seconds are kept and the rest dropped: 1800200 gives "30:00", 601000 gives "10:01".
     */
    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
