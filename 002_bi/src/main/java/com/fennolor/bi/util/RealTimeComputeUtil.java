/*
 * Turns hourly query results for one day into maps or lists keyed by hour. Each reader walks the
 * ResultSet to its end and passes column one through hourOf, which gives the hour or a signal to
 * skip the row. The map readers sum values into a map; the list readers append one object per row.
 * The public map methods are named per metric but only delegate to byHourAndId or byHour, so they
 * differ only in the column layout their callers supply.
 */
package com.fennolor.bi.util;

import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.model.HourAndIdBean;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实时按小时统计的结果整理
 *
 * 查询结果第一列是小时，形如"yyyy-MM-dd HH"(substring(logtime,1,13))，只取日期为day的行；
 * 只有两位"HH"时不比日期。同一个key出现多次时数值相加。
 */
public class RealTimeComputeUtil {

    /**
     * 第一列的小时，不属于day时返回null
     */
    private static Integer hourOf(String time, String day) {
        if (time == null) {
            return null;
        }
        // Trimmed first, so a padded value such as " 07" still counts as a two-digit hour.
        time = time.trim();
        if (time.length() <= 2) {
            // Two-character values skip the day check, and a non-numeric one throws
            // NumberFormatException.
            return Integer.valueOf(time);
        }
        if (time.length() < 13 || !time.startsWith(day)) {
            return null;
        }
        // Example with day "2024-03-01": "2024-03-01 07" gives 7, "2024-02-29 23" gives null, and
        // a 10-character "2024-03-01" also gives null.
        return Integer.valueOf(time.substring(11, 13));
    }

    /**
     * (小时, id, 数值) -> (小时,id) -> 数值
     */
    private static Map<HourAndIdBean, Integer> byHourAndId(ResultSet rs, String day) throws SQLException {
        Map<HourAndIdBean, Integer> map = new HashMap<>();
        while (rs.next()) {
            Integer hour = hourOf(rs.getString(1), day);
            if (hour == null) {
                continue;
            }
            HourAndIdBean key = new HourAndIdBean(hour, rs.getString(2));
            // Rows mapping to the same hour and id are added: ("2024-03-01 07", "s1", 3) and
            // ("07", "s1", 2) give 5 under hour 7 and "s1". A SQL NULL value counts as 0 through
            // getInt.
            map.merge(key, rs.getInt(3), Integer::sum);
        }
        return map;
    }

    /**
     * (小时, 数值) -> 小时 -> 数值
     */
    private static Map<Integer, Integer> byHour(ResultSet rs, String day) throws SQLException {
        Map<Integer, Integer> map = new HashMap<>();
        while (rs.next()) {
            Integer hour = hourOf(rs.getString(1), day);
            if (hour == null) {
                continue;
            }
            // Same summing as byHourAndId, without the id column.
            map.merge(hour, rs.getInt(2), Integer::sum);
        }
        return map;
    }

    /**
     * Expects the columns hour, id, count. The ResultSet is left at its end and is not closed
     * here.
     */
    public static Map<HourAndIdBean, Integer> getAddCashUserByHour(ResultSet rs, String day) throws SQLException {
        return byHourAndId(rs, day);
    }

    /**
     * Expects the columns hour, count.
     */
    public static Map<Integer, Integer> getAddCashUserByHourByAll(ResultSet rs, String day) throws SQLException {
        return byHour(rs, day);
    }

    public static Map<HourAndIdBean, Integer> getCashAddMapByHour(ResultSet rs, String day) throws SQLException {
        return byHourAndId(rs, day);
    }

    public static Map<Integer, Integer> getCashAddMapByHourByAll(ResultSet rs, String day) throws SQLException {
        return byHour(rs, day);
    }

    public static Map<HourAndIdBean, Integer> getNewUserAddcashUserMapByHour(ResultSet rs, String day) throws SQLException {
        return byHourAndId(rs, day);
    }

    public static Map<Integer, Integer> getNewUserAddcashUserMapByHourByAll(ResultSet rs, String day) throws SQLException {
        return byHour(rs, day);
    }

    public static Map<HourAndIdBean, Integer> getNewUserCashAddMapByHour(ResultSet rs, String day) throws SQLException {
        return byHourAndId(rs, day);
    }

    public static Map<Integer, Integer> getNewUserCashAddMapByHourByAll(ResultSet rs, String day) throws SQLException {
        return byHour(rs, day);
    }

    public static Map<HourAndIdBean, Integer> getNewUserMapByHour(ResultSet rs, String day) throws SQLException {
        return byHourAndId(rs, day);
    }

    public static Map<Integer, Integer> getNewUserMapByHourByAll(ResultSet rs, String day) throws SQLException {
        return byHour(rs, day);
    }

    /**
     * (小时, id, 标签值, 数值)
     */
    public static List<UserResultObj> getByHourById(ResultSet rs, String day) throws SQLException {
        List<UserResultObj> list = new ArrayList<>();
        while (rs.next()) {
            Integer hour = hourOf(rs.getString(1), day);
            if (hour == null) {
                continue;
            }
            // No merging here: repeated hour and id rows become separate entries.
            list.add(new UserResultObj(hour, rs.getString(2), rs.getString(3), rs.getInt(4)));
        }
        return list;
    }

    /**
     * (小时, 标签值, 数值)，id为null
     */
    public static List<UserResultObj> getByHour(ResultSet rs, String day) throws SQLException {
        List<UserResultObj> list = new ArrayList<>();
        while (rs.next()) {
            Integer hour = hourOf(rs.getString(1), day);
            if (hour == null) {
                continue;
            }
            // Same as getByHourById but with no id column; the tag value comes from column two.
            list.add(new UserResultObj(hour, null, rs.getString(2), rs.getInt(3)));
        }
        return list;
    }
}
