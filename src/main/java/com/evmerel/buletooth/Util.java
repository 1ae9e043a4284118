package com.evmerel.buletooth;

import java.util.Locale;

public class Util {
    /**
     * A whole number of seconds as "HH:MM:SS"; the hours are not wrapped at 24.
     */
    public static String convertFromSecondsToHours(String seconds) {
        long s = Long.parseLong(seconds);
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }
}
