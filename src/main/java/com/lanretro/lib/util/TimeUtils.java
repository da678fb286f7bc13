package com.lanretro.lib.util;

import java.time.Instant;
import java.time.format.DateTimeParseException;

public class TimeUtils {
    /** Epoch milliseconds from a number of milliseconds or an ISO-8601 instant. */
    public static long decodeTime(Object time) {
        if (time instanceof Number number) {
            return number.longValue();
        }
        try {
            return Instant.parse((String) time).toEpochMilli();
        } catch (ClassCastException | DateTimeParseException e) {
            throw new IllegalArgumentException("Cannot decode time " + time, e);
        }
    }
}
