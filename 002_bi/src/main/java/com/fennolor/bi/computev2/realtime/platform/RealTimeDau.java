/*
 * Counts distinct active users per platform in five-minute buckets of one day and rewrites that
 * day's platform rows in realtime_dau. Each user's earliest event per platform is found in
 * realtime_activeuser, optionally excluding users in remove_userid. The users are then counted per
 * bucket and platform, the old platform rows for the day and zone are deleted, and the new ones
 * are batch-inserted and committed.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 5分钟粒度平台活跃统计-整体 dau
 */
public class RealTimeDau extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_dau";
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        PreparedStatement psRead = null;
        ResultSet rs = null;
        String column = " date_add(from_unixtime(floor(eventtime/300)*300)," +
                "interval ((" + timeZone + "-8)*60) minute) as fiveMinute ";
        try {
            String muserid = "";
            String where = "";
            // Only the exact string true enables the exclusion. Users in remove_userid with
            // usertype 1 and a day on or after mOpenDate are joined as c and dropped by the
            // c.userid is null condition, which is appended after whereStr.
            if (remove_userid != null && remove_userid.equals("true")) {
                muserid = " left join remove_userid c on a.userid = c.userid and c.day >= '"
                        + mOpenDate + "' and c.usertype = 1 ";
                where = " and c.userid is null ";
            }

            String whereStr;
            if (is_multi_timezone.equals("true")) {
                String logDayEnd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logDayBegin = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                //eventtime
                //  需要根据时区转换时间戳 startTime和endTime
                //  时间戳是格式化所执行时区的 起止时间
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                // Qualified with a. so the columns refer to realtime_activeuser when remove_userid
                // is joined into the same query.
                whereStr = " a.logday >=" + logDayEnd + " and a.logday <=" +
                        logDayBegin + " and a.eventtime >=" + startTime + " and a.eventtime <=" +
                        endTime + " ";
            } else {
                String logDay = day.replaceAll("-", "");
                whereStr = " a.logday = " + logDay + " ";
            }

            // The inner query is aliased c, separate from the remove_userid alias inside it.
            // Because it keeps one row per user and platform at the first event, a user active at
            // 10:02 and 14:40 counts only in the 10:00 bucket.
            String sql = "select " + column + ", platform, count(distinct c.userid) from " +
                         "(select min(eventtime) as eventtime, a.platform, a.userid " +
                         "from realtime_activeuser a "
                         + muserid + " where " + whereStr + where +
                         " group by a.userid, a.platform)c"
                         + " group by fiveMinute,platform";
            psRead = getMysqlReadStatement(sql);
            rs = psRead.executeQuery();

            stmt = getMysqlStatement("insert into " + TABLE +
                    "(day,timezone,time,serverid,channelid,platformid,dau) values (?," + timeZone +
                    ",?,0,0,?,?)");

            // Deletes before inserting so a rerun for the same day and zone replaces the platform
            // rows; platformid '0' rows are not touched.
            stmt.execute("delete from " + TABLE + " where day = '" + day
                    + "' and timezone = " + timeZone
                    + " and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            while (rs.next()) {
                stmt.setTimestamp(1, ts);
                stmt.setString(2, rs.getString(1).substring(11,16));
                stmt.setString(3, rs.getString(2));
                stmt.setInt(4, rs.getInt(3));
                stmt.addBatch();
            }

            stmt.executeBatch();
            stmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(psRead, stmt, rs);
        }
    }

    /**
     * 程序入口
     *
     * @param args 计算日期参数
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeDau().selectAndInsertMysql(args[0], args[1],args[2]);

    }
}
