/*
 * Turns a millisecond count into "m:ss" text for display.
 */
package com.mivorio.dev378700.app447192;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss".
     */
    public static String format(int millis) {

        int seconds = millis / 1000;
        // For 125999 ms: seconds is 125, giving "2:05"; leftover milliseconds are dropped, minutes
        // never roll into hours, and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
