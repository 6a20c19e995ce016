/*
 * Converts between epoch milliseconds and date text with SimpleDateFormat, and rounds a time up to
 * a ten-minute mark.
 */
package com.fennolor.bi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间工具: 毫秒时间与格式化字符串互转。
 * 不带时区参数的方法按JVM默认时区; 带时区参数的按UTC偏移小时(例如 8 即 UTC+8)
 */
public class Time {

    /** 十分钟的毫秒数 */
    private static final long TEN_MINUTES = 10 * 60 * 1000L;

    /**
     * 当前时间(毫秒)
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * 按默认时区格式化毫秒时间
     */
    public static String formatTime(long time, String format) {
        // A new SimpleDateFormat is built on each call, because that class is not thread-safe and
        // these static methods share no lock.
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /**
     * 按UTC偏移小时格式化毫秒时间, 例如 formatTime(0, "yyyy-MM-dd HH:mm:ss", 8) 为 "1970-01-01 08:00:00"
     */
    public static String formatTime(long time, String format, int timezone) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        // Gives "GMT+8" for 8 and "GMT-5" for -5, since a negative int already prints its minus
        // sign; 0 gives "GMT+0".
        df.setTimeZone(TimeZone.getTimeZone(timezone >= 0 ? "GMT+" + timezone : "GMT" + timezone));
        return df.format(new Date(time));
    }

    /**
     * 按默认时区把时间字符串解析为毫秒时间, 解析失败抛出ParseException
     */
    public static long formatDateStr(String dateStr, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(dateStr).getTime();
    }

    /**
     * 向上取整到十分钟后格式化, 例如 12:03 为 12:10, 12:10:00 仍为 12:10
     */
    public static String getCeil10(long time, String format) {
        // Adding one tick short of ten minutes before the integer division rounds up: 600001 ms
        // gives (600001 + 599999) / 600000 = 2, so 1200000; 600000 gives 1199999 / 600000 = 1, so
        // it stays 600000.
        long ceil = (time + TEN_MINUTES - 1) / TEN_MINUTES * TEN_MINUTES;
        return formatTime(ceil, format);
    }
}
