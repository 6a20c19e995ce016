/*
 * Combines a simple stopwatch with converting local time strings to unix seconds for an hour
 * offset given as a string.
 */
package com.fennolor.bi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 计时与时区时间戳
 */
public class TimeUtil {

    /**
     * Set when the instance is created, so the first reading covers the time since construction.
     */
    private long start = System.currentTimeMillis();

    /**
     * 距上次重置(或创建)的毫秒数，并重新计时
     */
    public long getTimeAndReset() {
        long now = System.currentTimeMillis();
        long used = now - start;
        start = now;
        return used;
    }

    /**
     * 时区时间(yyyy-MM-dd HH:mm:ss)转unix秒；timezone为相对UTC的小时数，"20"为项目默认时区即东八区
     */
    public static long strToTimestamp(String time, String timezone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setLenient(false);
        sdf.setTimeZone(timeZone(timezone));
        try {
            // Example: ("2024-03-01 00:00:00", "8") gives 1709222400, which is midnight at UTC+8.
            return sdf.parse(time).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a time (yyyy-MM-dd HH:mm:ss): " + time, e);
        }
    }

    static TimeZone timeZone(String timezone) {
        double hours = Double.parseDouble(timezone.trim());
        if (hours == 20) {
            hours = 8;
        }
        int minutes = (int) Math.round(hours * 60);
        // Fractional hours are allowed: "5.5" gives "GMT+05:30" and "-3.5" gives "GMT-03:30". A
        // non-numeric string throws NumberFormatException.
        String id = String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        return TimeZone.getTimeZone(id);
    }
}
