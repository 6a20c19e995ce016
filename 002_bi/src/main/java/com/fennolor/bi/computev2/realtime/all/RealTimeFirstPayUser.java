/*
 * Counts, for one day and timezone, the distinct users with a top-up in realtime_addcash who have
 * no payuser row created between mOpenDate and that day. The count is stored as the aggregate row
 * of realtime_first_pay_user, the one with server, channel and platform all "0".
 * selectAndInsertMysql first builds the day filter, then runs the count with that filter bound
 * after the join parameters. It then deletes the old row for the same day and timezone, batches
 * the new one and commits. main drives this from the command line.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算版本号：v2分支
 * 描述：首日付费人数
 * 算法：(取得是按照天、时区统计的结果)
 * 1、获取当天的所有付费用户
 * 2、获取当天的所有首日付费用户
 * 3、验证当天的存在于首日付费列表里的用户
 * 4、首日付费用户
 * 涉及表：realtime_addcash，payuser
 * 计算粒度：按照天,时区
 */

public class RealTimeFirstPayUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_first_pay_user";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                new Object[]{day, statementId, timezone});
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlInsertPstmt = null;
        PreparedStatement mysqlSelectAllPayUserPstmt = null;
        ResultSet mysqlSelectAllPayUserRs = null;
        try {
            //参数格式转换
            //多时区计算
            String dayInfo = "";
            Object[] dayParams;
            // When is_multi_timezone is "true", logday is matched over a range around day, and
            // eventtime then narrows the rows to the local 00:00:00 to 23:59:59 span of day in
            // timezone. Rows whose local day falls under a neighbouring logday can still match
            // this way.
            if (is_multi_timezone.equals("true")) {
                String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long logday = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long eventtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                dayInfo = " a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ";
                dayParams = new Object[]{startDay, endDay, logday, eventtime};
            } else {
                // Single-timezone mode compares logday with day in yyyyMMdd form, so the dashes of
                // a yyyy-MM-dd input are stripped.
                String logDayNum = day.replaceAll("-", "");
                dayInfo = " a.logday = ? ";
                dayParams = new Object[]{logDayNum};
            }
            //查询当天的所有首日付费用户
            mysqlSelectAllPayUserPstmt = getMysqlReadStatement("select count(distinct c.userid) from (select distinct a.userid from realtime_addcash a left join payuser b" +
                    " on a.userid = b.userid and b.createday >= ? and b.createday < ? and b.timezone = ? where " + dayInfo + " and b.userid is null)c ");
            // The three join placeholders come before the WHERE text, so dayParams must start at
            // index 4. A user counts only when the left join finds no payuser row in this timezone
            // with createday from mOpenDate up to, but not including, day.
            mysqlSelectAllPayUserPstmt.setString(1, mOpenDate);
            mysqlSelectAllPayUserPstmt.setString(2, day);
            mysqlSelectAllPayUserPstmt.setString(3, timezone);
            bindParams(mysqlSelectAllPayUserPstmt, 4, dayParams);
            mysqlSelectAllPayUserRs = mysqlSelectAllPayUserPstmt.executeQuery();

            mysqlInsertPstmt = getMysqlStatement("insert into " + TABLE + " (day,timezone, serverid, channelid, platformid, first_pay_user) values (?,?,?,?,?,?)");
            // Only the aggregate row is removed, so rerunning the same day and timezone replaces
            // it rather than duplicating it.
            String deleteSql = "delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
            //根据当天日期以及频道+平台服+服,分组 ,先删除所有
            try (PreparedStatement mysqlDeletePstmt = mysqlInsertPstmt.getConnection().prepareStatement(deleteSql)) {
                mysqlDeletePstmt.setString(1, day);
                mysqlDeletePstmt.setString(2, timezone);
                mysqlDeletePstmt.executeUpdate();
            }
            Timestamp d = new Timestamp(DateUtil.getDay(day).getTime());
            // A count without group by returns exactly one row, so one batch entry is added, even
            // when the count is 0.
            while (mysqlSelectAllPayUserRs.next()) {
                mysqlInsertPstmt.setTimestamp(1, d);
                mysqlInsertPstmt.setString(2, timezone);
                mysqlInsertPstmt.setString(3, "0");
                mysqlInsertPstmt.setString(4, "0");
                mysqlInsertPstmt.setString(5, "0");
                mysqlInsertPstmt.setInt(6, mysqlSelectAllPayUserRs.getInt(1));

                mysqlInsertPstmt.addBatch();
            }
            mysqlInsertPstmt.executeBatch();
            // The delete ran on this same connection, so the delete and the insert become visible
            // together.
            mysqlInsertPstmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlSelectAllPayUserPstmt, mysqlInsertPstmt, mysqlSelectAllPayUserRs);
        }
    }

    /**
     * Each value is bound with setObject at consecutive positions. For example, startIndex 4 with
     * the four multi-timezone values fills placeholders 4 to 7.
     */
    private static void bindParams(PreparedStatement pstmt, int startIndex, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            pstmt.setObject(startIndex + i, params[i]);
        }
    }

    /**
     * 计算版本号：v2
     */
    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments whose first parses as a day; any other input
        // returns silently.
        if(args.length == 3 && DateUtil.getDay(args[0])!=null) {
            RealTimeFirstPayUser realTimeFirstPayUser = new RealTimeFirstPayUser();
            realTimeFirstPayUser.selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
