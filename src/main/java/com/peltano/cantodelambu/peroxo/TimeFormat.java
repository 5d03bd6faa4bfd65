/*
 * Formats a playback position as minutes and zero-padded seconds.
 */
package com.peltano.cantodelambu.peroxo;

import java.util.Locale;

final class TimeFormat
{
    /**
     * Milliseconds as "m:ss".
     */
    static String format(int millis)
    {
        // Integer division drops leftover milliseconds, and minutes never wrap into hours: 125999
        // gives 2:05, and 3600000 gives 60:00.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
