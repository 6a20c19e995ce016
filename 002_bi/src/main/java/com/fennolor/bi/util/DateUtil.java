/*
 * Converts between day strings, time strings, Date and Calendar values, and builds fixed time-slot
 * tables. Day parsing is strict and returns null on bad input, while the generic parse is lenient
 * and throws. A new SimpleDateFormat is made on each call, so no formatter is shared. Calendar
 * helpers use the JVM default timezone; the timezone-aware ones follow TimeUtil's offset rules.
 */
package com.fennolor.bi.util;

import com.fennolor.bi.base.SQLBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 日期工具，日期字符串统一为yyyy-MM-dd
 */
public class DateUtil {

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat dayFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat(DAY_PATTERN);
        // Non-lenient, so "2024-02-30" is rejected instead of rolling over into March.
        sdf.setLenient(false);
        return sdf;
    }

    /**
     * yyyy-MM-dd转日期，格式不对返回null
     */
    public static Date getDay(String day) {
        // The length check also rejects short forms such as "2024-3-1", and trailing text that
        // parse would otherwise ignore.
        if (day == null || day.length() != DAY_PATTERN.length()) {
            return null;
        }
        try {
            return dayFormat().parse(day);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * day加上days天(负数往前)，如("2024-03-01", -1)得"2024-02-29"；
     * day也可以是yyyy-MM-dd HH:mm:ss(如max(logtime))，只取日期部分
     */
    public static String getFewDaysAgoString(String day, int days) {
        return getFewDaysAgoString(day, (long) days);
    }

    public static String getFewDaysAgoString(String day, long days) {
        // Example: "2024-03-01 12:00:00" is cut to "2024-03-01". A null or malformed day ends in
        // the exception below.
        Date date = getDay(day != null && day.length() > DAY_PATTERN.length()
                ? day.substring(0, DAY_PATTERN.length()) : day);
        if (date == null) {
            throw new IllegalArgumentException("not a day (yyyy-MM-dd): " + day);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // days is narrowed to int, so counts outside the int range wrap.
        c.add(Calendar.DATE, (int) days);
        return dayFormat().format(c.getTime());
    }

    /**
     * 是否已开服：day不早于开服日期mOpenDate
     */
    public static boolean isOpenedDate(String day) {
        // String comparison works because yyyy-MM-dd is fixed-width, zero-padded and ordered year
        // first.
        return day.compareTo(SQLBase.mOpenDate) >= 0;
    }

    public static Date parse(String date, String pattern) {
        try {
            // Lenient by default, unlike getDay, so out-of-range fields roll over.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("can't parse " + date + " as " + pattern, e);
        }
    }

    /**
     * 按pattern重新格式化时间字符串
     */
    public static String format(String date, String pattern) {
        // This round-trips through the lenient parse, so format("2024-02-30", "yyyy-MM-dd") gives
        // "2024-03-01".
        return new SimpleDateFormat(pattern).format(parse(date, pattern));
    }

    public static Date formatDateStr(String date, String pattern) {
        return parse(date, pattern);
    }

    public static String formatDay(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 所在月的最后一天
     */
    public static Date getEndingOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The time of day from the input is kept; only the day field moves.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /**
     * a是否晚于b
     */
    public static boolean isBig(Date a, Date b) {
        // Strict comparison, so equal dates give false.
        return a.after(b);
    }

    /**
     * 5分钟一个时段，时段号转HH:mm，如13得01:05
     */
    public static String formatQuantum(long quantum) {
        long sumTime = quantum * 5;
        // Hours are not wrapped: quantum 288 gives 1440 minutes, which formats as "24:00".
        return pad(sumTime / 60) + ":" + pad(sumTime % 60);
    }

    private static String pad(long n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * HH:mm往前minutes分钟，如("10:35", 5)得"10:30"，不跨天
     */
    public static String getHourMinute(String hourMinute, int minutes) {
        String[] hm = hourMinute.split(":");
        // No seconds part is expected. ("00:03", 5) gives -2, which is clamped to "00:00".
        int total = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) - minutes;
        if (total < 0) {
            total = 0;
        }
        return pad(total / 60) + ":" + pad(total % 60);
    }

    /**
     * 时间(yyyy-MM-dd HH:mm:ss)取最近的5分钟整点，如"2024-01-01 10:37:12"得"2024-01-01 10:35:00"，
     * "10:38:00"得"10:40:00"
     */
    public static String computeNearestDate(String time) {
        long ms = parse(time, TIME_PATTERN).getTime();
        long step = 5 * 60 * 1000L;
        // Adds half a step, then floors, so exact midpoints round up: "10:37:30" becomes
        // "10:40:00". The string is read and written in the JVM default timezone.
        return new SimpleDateFormat(TIME_PATTERN).format(new Date((ms + step / 2) / step * step));
    }

    /**
     * 上周(周一到周日)的周日往前days天：0得上周日，6得上周一，7得上上周日，13得上上周一
     */
    public static String getLastMondayAndSunday(String day, int days) {
        Calendar c = Calendar.getInstance();
        // day must be a valid yyyy-MM-dd, since getDay's null result is passed straight into the
        // Calendar.
        c.setTime(getDay(day));
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // Counts days since Monday, with Sunday counting as 6. Wednesday 2024-03-06 gives 2, so
        // adding -2-1-0 lands on Sunday 2024-03-03; days=6 lands on Monday 2024-02-26.
        int sinceMonday = dow == Calendar.SUNDAY ? 6 : dow - Calendar.MONDAY;
        c.add(Calendar.DATE, -sinceMonday - 1 - days);
        return dayFormat().format(c.getTime());
    }

    /**
     * 时区(UTC+timezone小时)的当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getNowTimeForTimezone(int timezone) {
        return getNowTimeForTimezone(TIME_PATTERN, timezone);
    }

    public static String getNowTimeForTimezone(String pattern, int timezone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Goes through TimeUtil's offset rules, so timezone 20 formats as GMT+08:00.
        sdf.setTimeZone(TimeUtil.timeZone(String.valueOf(timezone)));
        return sdf.format(new Date());
    }

    /**
     * 一天96个15分钟时段：时段号 -> "HH:mm:ss~HH:mm:ss"
     */
    public static Map<Integer, String> getTimeMap() {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (int i = 0; i < 96; i++) {
            int start = i * 15;
            int end = start + 14;
            // Example: slot 0 is "00:00:00~00:14:59" and slot 95 is "23:45:00~23:59:59". The
            // LinkedHashMap keeps the keys in 0 to 95 order.
            map.put(i, pad(start / 60) + ":" + pad(start % 60) + ":00~" + pad(end / 60) + ":" + pad(end % 60) + ":59");
        }
        return map;
    }
}
